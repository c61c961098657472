package com.norletia.pro.ui.sheets

import android.content.Context

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.ImageMenuTarget
import com.norletia.pro.holo.HoloViewer

/**
 * Opens the long-pressed image in the Holo viewer, using the activity
 * that hosts [context].
 */
internal class OpenHoloViewerAction(
    private val context: Context,
    private val vm: BrowserViewModel,
    private val target: ImageMenuTarget,
) : () -> Unit {
    override fun invoke() {
        // The hosting activity is looked up on each call, not when this action is built.
        HoloViewer.openFromMenu(HoloViewer.activityOf(context), vm, target)
    }
}
