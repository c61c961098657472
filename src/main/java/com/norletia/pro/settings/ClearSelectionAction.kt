/*
 * Callback that empties the shared selection list, deselecting every selected item at once.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.snapshots.SnapshotStateList

private class ClearSelectionAction(private val selected: SnapshotStateList<String>) : () -> Unit {
    override fun invoke() { selected.clear() }
}
