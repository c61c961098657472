package com.norletia.pro.music

import android.content.Context

/** Closes the sheet, then starts Web Pro for the active tab. */
private class StartActiveTabAction(
    private val onClose: () -> Unit,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // The sheet is closed before the active-tab session starts.
        onClose()
        WebMusicPro.startForActiveTab(ctx)
    }
}
