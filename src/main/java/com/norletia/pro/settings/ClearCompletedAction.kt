/*
 * Confirm callback for clearing completed downloads: it closes the confirmation, clears finished
 * NorletiaDownloads items, forgets successful system download entries, then bumps tick and shows
 * one combined count.
 */
package com.norletia.pro.settings

import android.app.DownloadManager
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.media.MediaDownloadHelper

private class ClearCompletedAction(
    private val vm: BrowserViewModel,
    private val confirmClear: MutableState<Boolean>,
    private val dmEntries: State<List<MediaDownloadHelper.DmEntry>>,
    private val ctx: Context,
    private val tick: MutableIntState
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = false
        val cleared = NorletiaDownloads.clearCompleted()
        var forgotten = 0
        // Only successful entries with a non-negative id reach forget, and each true result counts
        // once, so 3 cleared plus 2 forgotten toasts "Cleared 5 completed".
        dmEntries.value
            .filter { it.status == DownloadManager.STATUS_SUCCESSFUL && it.id >= 0 }
            .forEach { if (MediaDownloadHelper.forget(ctx, it.id)) forgotten++ }
        // Changing tick notifies anything reading it that the lists changed.
        tick.intValue++
        vm.toast("Cleared ${cleared + forgotten} completed")
    }
}
