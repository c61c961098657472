/*
 * Callback that replaces the selection with the ids of every item in the filtered list.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.downloads.DlItem

private class SelectAllAction(private val selected: SnapshotStateList<String>, private val norletiaFiltered: List<DlItem>) : () -> Unit {
    override fun invoke() {
        // Clearing first keeps items that were already selected from being added twice.
        selected.clear()
        selected.addAll(norletiaFiltered.map { it.id })
    }
}
