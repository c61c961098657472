/*
 * Moves every selected download into a folder URI fixed at construction, with none of the
 * writability check MoveSelectedAction makes.
 */
package com.norletia.pro.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope

internal class MoveSelectedToTreeAction(
    private val selected: SnapshotStateList<String>,
    private val treeUri: Uri,
    private val ctx: Context,
    private val vm: BrowserViewModel,
    private val moveScope: CoroutineScope,
    private val lastTreeState: MutableState<Uri?>,
    private val moveAsk: MutableState<List<String>?>,
    private val moving: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // lastTreeState and moveAsk pass through to doMove along with a copy of the ids.
        doMove(ctx, vm, moveScope, lastTreeState, moveAsk, moving, selected.toList(), treeUri, true)
        // The clear runs after doMove is called, and doMove already holds its own copy.
        selected.clear()
    }
}
