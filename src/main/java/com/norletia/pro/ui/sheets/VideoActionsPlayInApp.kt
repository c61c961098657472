/*
 * Plays the page's main video after closing the video-actions sheet: MediaPlayerActivity starts
 * with the highest-quality source when a playable entry exists and the video is not stream-only,
 * and in-page playback is used otherwise.
 */
package com.norletia.pro.ui.sheets

import android.content.Context
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.playMainVideoInPage
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.media.PlayerQuality

/** Opens the main video in the in-app player, falling back to in-page playback. */
internal class VideoActionsPlayInApp(
    private val videoInfo: MainVideoInfo,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        val main = videoInfo.playable
        vm.openVideoActions(false)
        if (main != null && !videoInfo.streamOnly) {
            // Any Throwable from building qualities or starting the activity ends in
            // vm.playMainVideoInPage() instead.
            try {
                val qualities = PlayerQuality.fromVideoSources(videoInfo.sources)
                val best = PlayerQuality.highest(qualities)
                // best's URL takes precedence over main.url, a blank audioUrl is passed as null,
                // and canDownload is true only when downloadable is non-empty.
                MediaPlayerActivity.start(
                    ctx, best?.url ?: main.url, title,
                    canDownload = videoInfo.downloadable.isNotEmpty(),
                    referer = videoInfo.pageUrl,
                    poster = videoInfo.poster,
                    audioUrl = best?.audioUrl?.takeIf { it.isNotBlank() },
                    sources = qualities,
                )
            } catch (_: Throwable) {
                vm.playMainVideoInPage()
            }
        } else {
            vm.playMainVideoInPage()
        }
    }
}
