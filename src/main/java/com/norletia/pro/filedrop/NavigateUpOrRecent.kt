/*
 * Back-navigation callback that walks the path stack up one level at a time. Once the stack is
 * empty, it sends the browser to the RECENT place through go. It shares the path list and the
 * other state holders with the caller, so popping an entry changes the shown location directly.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class NavigateUpOrRecent(private val path: SnapshotStateList<Pair<String, String>>,
 private val preview: List<FileDrop.Item>,
 private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
 private val placeState: MutableState<FileDrop.Place>,
 private val treeState: MutableState<Uri?>,
 private val selState: MutableState<List<String>>,
 private val queryState: MutableState<String>,
 private val perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
 private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // For example, a path of [a, b] becomes [a]. When the path is already empty, nothing is
        // removed and go is called with RECENT instead.
        if (path.isNotEmpty()) path.removeAt(path.lastIndex)
                                    else go(preview, pickMedia, path, placeState, treeState,
                                        selState, queryState, perms, ctx, FileDrop.Place.RECENT)
    }
}
