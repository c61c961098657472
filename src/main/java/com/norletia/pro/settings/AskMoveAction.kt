/*
 * Copies the current selection into moveAsk, the same state MoveSelectedAction fills when it has
 * to ask for a target.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AskMoveAction(
    private val selected: SnapshotStateList<String>,
    private val moveAsk: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        // toList takes a copy, so later edits to selected leave the pending list unchanged.
        moveAsk.value = selected.toList()
    }
}
