/*
 * Moves the selected downloads at once when the remembered folder still accepts writes. Otherwise
 * it puts the selection in moveAsk so a target can be chosen, which is the same step AskMoveAction
 * performs.
 */
package com.norletia.pro.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope

internal class MoveSelectedAction(
    private val selected: SnapshotStateList<String>,
    private val lastTreeState: MutableState<Uri?>,
    private val ctx: Context,
    private val vm: BrowserViewModel,
    private val moveScope: CoroutineScope,
    private val moveAsk: MutableState<List<String>?>,
    private val moving: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val uri = lastTreeState.value
        // Move straight into the last used folder if it is still writable, otherwise ask for a target
        if (uri != null && canWrite(ctx, uri)) {
            // The list is copied before selected.clear runs, so doMove keeps its ids.
            doMove(ctx, vm, moveScope, lastTreeState, moveAsk, moving, selected.toList(), uri, true)
            selected.clear()
        } else {
            // The selection stays intact on this path; only the direct move clears it.
            moveAsk.value = selected.toList()
        }
    }
}
