/*
 * Starts playback of the first detected media item: it closes the media sheet, then opens the
 * player at the highest-quality source among all items, or at the first item's own URL.
 */
package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.selectMediaForDownload

private class PlayFirstMedia(
    private val items: List<DetectedMedia>,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val stateDelegate: State<BrowserUiState>,
) : () -> Unit {
    override fun invoke() {
        // An empty list makes this do nothing.
        items.firstOrNull()?.let { m ->
            vm.openMediaSheet(false)
            // The referer is the active tab's URL, or null when no tab has the active id.
            val pageUrl = stateDelegate.value.tabs.find { it.id == stateDelegate.value.activeTabId }?.url
            val srcs = mediaQualitySources(items)
            val url = PlayerQuality.highest(srcs)?.url ?: m.url
            MediaPlayerActivity.start(ctx, url, m.displayTitle, referer = pageUrl, sources = srcs)
        }
    }
}
