/*
 * Handles a tap on one item. FileDrop.applyTapMode receives the current selection, select mode,
 * pick mode and multiple flag, and returns a new selection plus a flag for opening.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FileDropTapAction(private val item: FileDrop.Item, private val pickMode: Boolean, private val multiple: Boolean, private val sel: MutableState<List<String>>, private val selectMode: MutableState<Boolean>, private val path: SnapshotStateList<Pair<String, String>>, private val tree: MutableState<Uri?>, private val place: MutableState<FileDrop.Place>, private val query: MutableState<String>) : () -> Unit {
    /**
     * When the flag is true the item is opened as a folder and the returned selection is dropped;
     * otherwise sel is replaced with it.
     */
    override fun invoke() { val pair = FileDrop.applyTapMode(sel.value, item, selectMode.value, pickMode, multiple); if (pair.second) openFolder(path, tree, place, sel, query, item) else sel.value = pair.first }
}
