package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Up action: drops the last path segment; at the top of a tree it goes to the
// storage the tree lives on (SD or internal).
internal class FileDropPathAction(
    private val path: SnapshotStateList<Pair<String, String>>,
    private val place: MutableState<FileDrop.Place>,
    private val tree: MutableState<Uri?>,
    private val preview: List<FileDrop.Item>,
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val sel: MutableState<List<String>>,
    private val query: MutableState<String>,
    private val perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // Each call removes one segment only, so leaving the tree needs a call with the path
        // already empty.
        if (path.isNotEmpty()) { path.removeAt(path.lastIndex); return }
        // Places other than TREE have nothing above their top, so the call does nothing.
        if (place.value != FileDrop.Place.TREE) return
        val u = tree.value
        // A null tree falls through to INTERNAL.
        go(preview, pickMedia, path, place, tree, sel, query, perms, ctx, if (u != null && FileDrop.treeOnSd(u)) FileDrop.Place.SD else FileDrop.Place.INTERNAL)
    }
}
