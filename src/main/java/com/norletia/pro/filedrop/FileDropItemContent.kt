/*
 * Renders one grid cell by looking up the item at index i and handing Entry its selection flag and
 * a window-rect getter. It also passes tap, drag, drop and open callbacks, each built from the
 * shared state passed in at construction.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

internal class FileDropItemContent(private val items: List<FileDrop.Item>, private val pickMode: Boolean, private val curDrop: State<(List<FileDrop.Item>, Float, Float) -> Unit>, private val sel: MutableState<List<String>>, private val winRect: MutableState<Rect>, private val multiple: Boolean, private val selectMode: MutableState<Boolean>, private val path: SnapshotStateList<Pair<String, String>>, private val tree: MutableState<Uri?>, private val place: MutableState<FileDrop.Place>, private val query: MutableState<String>, private val chosen: List<FileDrop.Item>, private val ctx: Context, private val onClose: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        with(scope) {
            val item = items[i]
            // The getter is remembered without keys for the cell's lifetime. This is enough
            // because it reads winRect.value on every call.
            val winRectGetter = remember { FileDropWinRectGetter(winRect) }
            // Keyed on curDrop, so a new State object yields a new invoker, while changes to its
            // value flow through the existing one.
            val dropInvoker = remember(curDrop) { FileDropCurDropInvoker(curDrop) }
            // Selection is tested by FileDrop.key membership in sel, so it follows changes to sel.
            // The tap, drag and open actions are rebuilt on each recomposition.
            Entry(item, true, sel.value.contains(FileDrop.key(item)), !pickMode, winRectGetter, FileDropTapAction(item, pickMode, multiple, sel, selectMode, path, tree, place, query), FileDropDragItems(item, chosen, sel), dropInvoker, FileDropOpenOrPick(item, pickMode, ctx, onClose, path, tree, place, sel, query))
        }
    }
}
