package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.selectMediaForDownload

/** Enqueues the media under the name entered at click time, using the active tab's URL
 *  as the source page, then closes the download sheet. */
internal class DownloadEnqueueAction(
    private val ctx: Context,
    private val media: DetectedMedia,
    private val vm: BrowserViewModel,
    private val state: State<BrowserUiState>,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Read at click time from the current state; null when no tab carries the active id.
        val sourcePageUrl = state.value.tabs.firstOrNull { it.id == state.value.activeTabId }?.url
        MediaDownloadHelper.enqueueMedia(
            context = ctx, media = media,
            pageUrl = sourcePageUrl, customName = name.value,
        )
        vm.onDownloadEnqueued(name.value, media.url)
        // Runs after the enqueue calls, so clearing the selection closes the sheet last.
        vm.selectMediaForDownload(null)
    }
}
