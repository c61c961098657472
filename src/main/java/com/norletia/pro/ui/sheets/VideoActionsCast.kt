/*
 * Cast action that publishes a NextGen.CastTarget for the media URL and title, then hands control
 * to the cast panel.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MediaActions
import com.norletia.pro.nextgen.NextGen

/** Cast item onClick. Captured: info, mediaUrl, title, vm. */
private class VideoActionsCast(
    private val info: MainVideoInfo, private val mediaUrl: String, private val title: String,
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        val p = info.playable
        // When playable is null, format and mime fall back to empty strings before mimeFor is
        // called.
        NextGen.castTarget = NextGen.CastTarget(
            mediaUrl, title,
            MediaActions.mimeFor(mediaUrl, p?.format ?: "", p?.mime ?: ""),
        )
        // The target is set first, then the video-actions sheet closes, then the cast panel opens.
        vm.openVideoActions(false)
        NextGen.open(NextGen.Panel.CAST)
    }
}
