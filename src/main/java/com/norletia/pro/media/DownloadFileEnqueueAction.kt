/*
 * Enqueues a download of one detected media item. It uses the active tab's URL as the page URL and
 * the current value of the editable name as the file name. It then reports the enqueue to the view
 * model and clears the media selected for download. The name is read when the action runs, so
 * later edits are included.
 */
package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.selectMediaForDownload

private class DownloadFileEnqueueAction(
    private val ctx: Context,
    private val media: DetectedMedia,
    private val vm: BrowserViewModel,
    private val state: State<BrowserUiState>,
    private val name: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // This is null if no tab's id matches activeTabId.
        val page = state.value.tabs.firstOrNull { it.id == state.value.activeTabId }?.url
        MediaDownloadHelper.enqueueMedia(ctx, media, pageUrl = page, customName = name.value)
        vm.onDownloadEnqueued(name.value, media.url)
        vm.selectMediaForDownload(null)
    }
}
