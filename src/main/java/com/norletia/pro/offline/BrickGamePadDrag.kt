/*
 * Moves a shared pad position by each drag amount divided by the input area's width, clamped to
 * 0.1..0.9; a 50 px drag on a 500 px area adds 0.1.
 */
package com.norletia.pro.offline

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

class BrickGamePadDrag(
    private val scope: PointerInputScope,
    private val pad: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(ch: PointerInputChange, amount: Float) {
        ch.consume()
        // Pad position is a fraction of the input area's width.
        pad.value = (pad.value + amount / scope.size.width).coerceIn(0.1f, 0.9f)
    }
}
