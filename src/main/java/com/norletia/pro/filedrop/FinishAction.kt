/*
 * Holds everything the finish step needs: the chosen and shown items, the pick and multiple flags,
 * the close and open callbacks, and the window's naming, path, tree, place, selection and search
 * state. Invoking it hands all of this to fileDropWindowFinish, so the state objects passed in
 * here are the ones that function may read or update.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class FinishAction(
    private val chosen: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val pickMode: Boolean,
    private val multiple: Boolean,
    private val fdScope: CoroutineScope,
    private val ctx: android.content.Context,
    private val onClose: () -> Unit,
    private val onOpen: (List<com.norletia.pro.filedrop.FileDrop.Item>) -> Unit,
    private val shown: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val nameText: androidx.compose.runtime.MutableState<String>,
    private val path: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<String, String>>,
    private val tree: androidx.compose.runtime.MutableState<Uri?>,
    private val place: androidx.compose.runtime.MutableState<com.norletia.pro.filedrop.FileDrop.Place>,
    private val sel: androidx.compose.runtime.MutableState<List<String>>,
    private val query: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Arguments go straight through and must match fileDropWindowFinish's parameter order.
        com.norletia.pro.filedrop.fileDropWindowFinish(chosen, pickMode, multiple, fdScope, ctx, onClose, onOpen, shown, nameText, path, tree, place, sel, query)
    }
}
