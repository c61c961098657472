/*
 * Moves the floating element by each drag delta and writes back the position that
 * FloatingTools.clamp returns for the element's size and bounds.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.norletia.pro.ui.components.FloatingTools

class HabitFloatingDragMove(
    private val p: Pair<Float, Float>,
    private val w: Float,
    private val h: Float,
    private val maxW: Float,
    private val maxH: Float,
    private val posState: MutableState<Pair<Float, Float>?>,
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(p1: PointerInputChange, p2: Offset) {
        val ch = p1
        val drag = p2
        // Consuming the change stops other pointer handlers from acting on this drag event.
        ch.consume()
        // No stored position yet: start from the initial one
        val (bx, by) = posState.value ?: p
        // For example, a stored (10, 20) with a delta of (5, -3) gives (15, 17) before clamping.
        posState.value = FloatingTools.clamp(bx + drag.x, by + drag.y, w, h, maxW, maxH)
    }
}
