/*
 * Closes the multi-item confirmation, deletes all selected ids in one deleteMany call and reports
 * the outcome by toast on the view model.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads

internal class DeleteSelectedAction(
    private val selected: SnapshotStateList<String>,
    private val vm: BrowserViewModel,
    private val confirmMulti: MutableState<Boolean>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // The confirmation flag drops first, so it closes whether the delete succeeds or throws.
        confirmMulti.value = false
        // The count is read before the delete because success clears selected; three ids give
        // "Deleted 3".
        val n = selected.size
        // The selection clears and the toast shows n only when the delete succeeds.
        runCatching { NorletiaDownloads.deleteMany(ctx, selected.toList()) }
            .onSuccess { selected.clear(); vm.toast("Deleted $n") }
            .onFailure { vm.toast("Delete failed") }
    }
}
