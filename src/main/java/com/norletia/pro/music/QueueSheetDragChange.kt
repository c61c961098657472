/*
 * Moves a queue track while its row is dragged: vertical deltas add up in the shared drag state,
 * and each whole row height crossed shifts the track, keeping the remainder.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class QueueSheetDragChange(
    private val rowPx: Float,
    private val index: Int,
    private val drag: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Float) {
        change.consume(); drag.value = drag.value + amount
        // toInt truncates toward zero: with rowPx 100, a drag of 250 gives 2 steps and leaves 50,
        // and a drag of -150 gives -1 and leaves -50.
        val steps = (drag.value / rowPx).toInt()
        if (steps != 0) {
            MusicEngine.moveInQueue(index, index + steps)
            drag.value = drag.value - steps * rowPx
        }
    }
}
