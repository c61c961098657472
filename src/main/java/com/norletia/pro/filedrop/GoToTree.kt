/*
 * Sends the browser to a chosen tree Uri when invoked. Every captured value is passed to go with
 * TREE as the place and the tree Uri t as an extra final argument, so go gets both the place kind
 * and the exact tree. The state holders are the caller's own instances, so the navigation that
 * results is shared.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class GoToTree(private val t: Uri, private val preview: List<FileDrop.Item>,
 private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
 private val path: SnapshotStateList<Pair<String, String>>,
 private val placeState: MutableState<FileDrop.Place>,
 private val treeState: MutableState<Uri?>,
 private val selState: MutableState<List<String>>,
 private val queryState: MutableState<String>,
 private val perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
 private val ctx: Context) : () -> Unit {
    override fun invoke() = go(preview, pickMedia, path, placeState, treeState, selState,
                                queryState, perms, ctx, FileDrop.Place.TREE, t)
}
