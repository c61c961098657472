/*
 * Handles a tap on one listed entry, branching on the item's dir flag; all effects go through the
 * shared state objects passed in.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

// entry tap: enter folders, or for files set selection = single (and close in pick mode)
class EntryClickHandler(
    private val item: FileDrop.Item,
    private val pickMode: Boolean,
    private val ctx: android.content.Context,
    private val onClose: () -> Unit,
    private val path: SnapshotStateList<Pair<String, String>>,
    private val treeState: androidx.compose.runtime.MutableState<Uri?>,
    private val placeState: androidx.compose.runtime.MutableState<FileDrop.Place>,
    private val selState: androidx.compose.runtime.MutableState<List<String>>,
    private val queryState: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (item.dir) {
            openFolder(path, treeState, placeState, selState, queryState, item)
        } else {
            // Replaces any earlier selection, a multi-selection included, with only this file's
            // key.
            selState.value = listOf(FileDrop.key(item))
            if (pickMode) {
                FileDrop.remember(ctx, listOf(item))
                // An item with a null uri is dropped by listOfNotNull, so the answered array can
                // be empty.
                FileDrop.answer(listOfNotNull(item.uri).toTypedArray())
                onClose()
            }
        }
    }
}
