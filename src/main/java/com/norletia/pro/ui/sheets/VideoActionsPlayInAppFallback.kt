/*
 * Follows the same flow as VideoActionsPlayInApp: it closes the video-actions sheet, then starts
 * MediaPlayerActivity with the highest source for a playable, non-stream-only video, or plays the
 * video in the page otherwise.
 */
package com.norletia.pro.ui.sheets

import android.content.Context
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.playMainVideoInPage
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.media.PlayerQuality

/** Opens the main video in the in-app player; a failure to start is ignored. */
private class VideoActionsPlayInAppFallback(
    private val videoInfo: MainVideoInfo,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        val main = videoInfo.playable
        vm.openVideoActions(false)
        if (main != null && !videoInfo.streamOnly) {
            // runCatching discards any failure, so unlike VideoActionsPlayInApp an error here does
            // not lead to in-page playback, and the sheet is already closed.
            runCatching {
                val qualities = PlayerQuality.fromVideoSources(videoInfo.sources)
                val best = PlayerQuality.highest(qualities)
                // Same source choice as the in-app path.
                MediaPlayerActivity.start(
                    ctx, best?.url ?: main.url, title,
                    canDownload = videoInfo.downloadable.isNotEmpty(),
                    referer = videoInfo.pageUrl,
                    poster = videoInfo.poster,
                    audioUrl = best?.audioUrl?.takeIf { it.isNotBlank() },
                    sources = qualities,
                )
            }
        } else {
            // A null playable or a stream-only video goes straight to in-page playback.
            vm.playMainVideoInPage()
        }
    }
}
