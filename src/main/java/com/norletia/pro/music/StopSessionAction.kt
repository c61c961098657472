package com.norletia.pro.music

import android.content.Context

/** End the whole web session. Closes the sheet, turns the session switch off and stops playback. */
private class StopSessionAction(
    private val onClose: () -> Unit,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        onClose()
        // The session switch goes off before playback is stopped.
        WebMusicPro.sessionOff()
        WebMusicPro.stop(ctx)
    }
}
