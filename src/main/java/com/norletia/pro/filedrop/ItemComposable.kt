/*
 * Composes one row of the lazy list: it looks up the item by index, works out whether its key is
 * in the selection, and hands Entry the handlers for tap, select, drag group and drop. The class
 * only carries shared state and callbacks; every handler it builds reads and writes those same
 * state objects, so a change made through one row shows up in all rows on the next recomposition.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

class ItemComposable(
    private val items: List<FileDrop.Item>,
    private val pickMode: Boolean,
    private val curDropState: androidx.compose.runtime.State<(List<FileDrop.Item>, Float, Float) -> Unit>,
    private val selState: androidx.compose.runtime.MutableState<List<String>>,
    private val winRectState: androidx.compose.runtime.MutableState<Rect>,
    private val multiple: Boolean,
    private val selectModeState: androidx.compose.runtime.MutableState<Boolean>,
    private val path: SnapshotStateList<Pair<String, String>>,
    private val treeState: androidx.compose.runtime.MutableState<Uri?>,
    private val placeState: androidx.compose.runtime.MutableState<FileDrop.Place>,
    private val queryState: androidx.compose.runtime.MutableState<String>,
    private val chosen: List<FileDrop.Item>,
    private val ctx: android.content.Context,
    private val onClose: () -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; the lazy list caller passes count equal to the size
        // of that list.
        val item = items[i]
        // Reading selState here subscribes this row to selection changes, so sel is recomputed
        // whenever the list is replaced.
        val sel = selState.value.contains(FileDrop.key(item))
        val onSelect = ItemTapHandler(
            item = item,
            pickMode = pickMode,
            multiple = multiple,
            selState = selState,
            selectModeState = selectModeState,
            path = path,
            treeState = treeState,
            placeState = placeState,
            queryState = queryState
        )
        val chosenProvider: () -> List<FileDrop.Item> = ChosenItemsProvider(
            item = item,
            chosen = chosen,
            selState = selState
        )
        // Remembered per curDropState, so the same forwarder instance survives recompositions
        // until the state object itself changes.
        val onCurDrop = androidx.compose.runtime.remember(curDropState) { CurDropForwarder(curDropState) }
        // checkMode is fixed off, and openAllowed is the inverse of pickMode.
        Entry(
            item = item,
            checkMode = false,
            sel = sel,
            openAllowed = !pickMode,
            winRect = androidx.compose.runtime.remember { WinRectProvider(winRectState) },
            onSelect = onSelect,
            chosenProvider = chosenProvider,
            onCurDrop = onCurDrop,
            onClick = EntryClickHandler(
                item = item,
                pickMode = pickMode,
                ctx = ctx,
                onClose = onClose,
                path = path,
                treeState = treeState,
                placeState = placeState,
                selState = selState,
                queryState = queryState
            )
        )
    }
}
