/*
 * Closes the video-actions sheet first, then opens the media URL in a new tab through the view
 * model.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel

/** Open-in-new-tab onClick. Captured: vm, mediaUrl. */
private class VideoActionsOpenInNewTab(
    private val vm: BrowserViewModel, private val mediaUrl: String,
) : () -> Unit {
    override fun invoke() { vm.openVideoActions(false); vm.openUrlInNewTab(mediaUrl) }
}
