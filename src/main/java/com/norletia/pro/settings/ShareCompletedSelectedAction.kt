/*
 * Callback that shares the selected completed downloads: it keeps items that are in selSet and
 * have COMPLETED status, then starts an async quick share, toasts the count and clears the
 * selection.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus

private class ShareCompletedSelectedAction(
    private val norletiaItems: List<DlItem>,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val selected: SnapshotStateList<String>,
    private val selSet: HashSet<String>
) : () -> Unit {
    override fun invoke() {
        // The HashSet gives quick lookups, and selected items that are still running, paused or
        // failed are left out.
        val files = norletiaItems
            .filter { selSet.contains(it.id) && it.status == DlStatus.COMPLETED }
        // When nothing selected has completed, only a toast is shown and the selection is kept.
        if (files.isEmpty()) vm.toast("Nothing finished to share")
        else {
            NorletiaDownloads.quickShareAsync(ctx, files)
            vm.toast("Sending ${files.size} file(s)…")
            selected.clear()
        }
    }
}
