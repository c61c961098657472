/*
 * Handles the select-all menu action by closing the overflow menu and adding only the first
 * filtered download's id to the shared selection list, rather than every id.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DlItem

internal fun selectAllDownloadsAction(
    norletiaFiltered: List<DlItem>,
    vm: BrowserViewModel,
    overflowState: MutableState<Boolean>,
    selected: SnapshotStateList<String>,
) {
    var overflow by overflowState
    overflow = false
    // Enter selection mode by selecting the first in-app download
    val first = norletiaFiltered.firstOrNull()
    if (first != null) {
        selected.add(first.id)
    } else {
        // An empty filtered list adds nothing to the selection and only shows a toast message.
        vm.toast("No in-app downloads to select")
    }
}
