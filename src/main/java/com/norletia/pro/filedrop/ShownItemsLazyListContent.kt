/*
 * Fills a lazy column with a sidebar entry followed by one row per shown item, each row composed
 * by a new ItemComposable that gets the same shared state objects and callbacks. Because all rows
 * write into the same selection, path and place state, a tap in one row changes what every row
 * shows on the next recomposition.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

class ShownItemsLazyListContent(
    private val shown: List<FileDrop.Item>,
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
) : (LazyListScope) -> Unit {
    /**
     * Only registers content with the lazy list; rows are composed later as they come into view.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // The sidebar takes the first slot, so shown item i sits at column position i + 1.
        lazyColumn.item { FdSidebar() }
        // count, key and contentType all read shown, so index i names the same item everywhere;
        // with no ShownItemKey, rows are keyed by position.
        lazyColumn.items(
            count = shown.size,
            key = if (ShownItemKey != null) ItemKeyMapper(ShownItemKey, shown) else null,
            contentType = ItemContentTypeMapper(NullContentTypeLambda, shown)
        ) { i ->
                ItemComposable(
                        items = shown,
                        pickMode = pickMode,
                        curDropState = curDropState,
                        selState = selState,
                        winRectState = winRectState,
                        multiple = multiple,
                        selectModeState = selectModeState,
                        path = path,
                        treeState = treeState,
                        placeState = placeState,
                        queryState = queryState,
                        chosen = chosen,
                        ctx = ctx,
                        onClose = onClose
                ).invoke(this, i)
        }
    }
}
