/*
 * Holds the media picker, the permission launcher, the context and the shared navigation state so
 * that a no-argument callback can switch the browser to the internal place. The state holders are
 * the same instances the caller passed in, so changes made by go are seen wherever those states
 * are read.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class GoInternal(private val preview: List<FileDrop.Item>,
 private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
 private val path: SnapshotStateList<Pair<String, String>>,
 private val placeState: MutableState<FileDrop.Place>,
 private val treeState: MutableState<Uri?>,
 private val selState: MutableState<List<String>>,
 private val queryState: MutableState<String>,
 private val perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
 private val ctx: Context) : () -> Unit {
    /**
     * Passes each captured value to go in its declared order, with INTERNAL fixed as the target
     * place.
     */
    override fun invoke() {
        go(preview, pickMedia, path, placeState, treeState, selState, queryState,
                                                perms, ctx, FileDrop.Place.INTERNAL)
    }
}
