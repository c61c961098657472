/*
 * Opens or picks one item. A folder is entered through openFolder. A file becomes the sole
 * selection, and in pick mode it is also remembered, answered with its uri, and the picker is
 * closed.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FileDropOpenOrPick(private val item: FileDrop.Item, private val pickMode: Boolean, private val ctx: Context, private val onClose: () -> Unit, private val path: SnapshotStateList<Pair<String, String>>, private val tree: MutableState<Uri?>, private val place: MutableState<FileDrop.Place>, private val sel: MutableState<List<String>>, private val query: MutableState<String>) : () -> Unit {
    /**
     * remember and answer run before onClose. A null uri gives an empty array instead of failing.
     */
    override fun invoke() { if (item.dir) openFolder(path, tree, place, sel, query, item) else { sel.value = listOf(FileDrop.key(item)); if (pickMode) { FileDrop.remember(ctx, listOf(item)); FileDrop.answer(listOfNotNull(item.uri).toTypedArray()); onClose() } } }
}
