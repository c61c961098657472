/*
 * Draws one download row by list index: it reads the item, derives its selection flags from the
 * shared list of selected ids, and hands them with two callbacks to NorletiaDownloadRow.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DlItem

class DownloadItemContent(
    private val items: List<DlItem>,
    private val context: Context,
    private val selected: SnapshotStateList<String>,
    private val vm: BrowserViewModel
) {
    @Composable
    operator fun invoke(sc: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        val isSel = selected.contains(item.id)
        // True when any item is selected, not only this one.
        val hasSel = selected.isNotEmpty()
        // The toggle callback is kept across recompositions for the same item
        val onToggle = remember(item) { DownloadRowToggle(selected, item) }
        val doAction = DownloadRowAction(vm)
        NorletiaDownloadRow(
            context,
            item,
            isSel,
            hasSel,
            onToggle,
            doAction
        )
    }
}
