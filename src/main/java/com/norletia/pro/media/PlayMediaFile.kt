/*
 * Plays one chosen media item: it closes the media sheet, then starts the player on that item's
 * URL. The active tab's URL is passed as referer, and quality sources are built from the whole
 * list.
 */
package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.selectMediaForDownload

internal class PlayMediaFile(
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val media: DetectedMedia,
    private val label: String,
    private val fmt: String,
    private val items: List<DetectedMedia>,
    private val stateDelegate: State<BrowserUiState>,
) : () -> Unit {
    override fun invoke() {
        vm.openMediaSheet(false)
        val pageUrl = stateDelegate.value.tabs.find { it.id == stateDelegate.value.activeTabId }?.url
        // The title is label and format joined by a dot and lowercased, e.g. "Video" and "MP4"
        // give "video.mp4".
        MediaPlayerActivity.start(ctx, media.url, "$label.$fmt".lowercase(), referer = pageUrl, sources = mediaQualitySources(items))
    }
}
