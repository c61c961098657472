/*
 * Turns each finger drag step into a cursor nudge by dividing the pixel delta by the area size,
 * scaling it by a gain, and forwarding it as a drag move while a drag is active.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import kotlin.math.hypot
import com.norletia.pro.browser.nudgeMouse
import com.norletia.pro.browser.mouseDragMove

internal class DragMoveHandler(
    private val vm: BrowserViewModel,
    private val w: Float,
    private val h: Float,
    private val state: BrowserUiState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other pointer handlers from acting on the same move.
        change.consume()
        val mag = hypot(dragAmount.x, dragAmount.y)
        // The gain comes from the step length times a fixed 1.2; e.g. a 30 px step on w 600 nudges
        // x by 0.05 × gain.
        val gain = MouseMapping.accelGain(mag) * 1.2f
        vm.nudgeMouse(dragAmount.x / w * gain, dragAmount.y / h * gain)
        if (state.mouseDragging) vm.mouseDragMove()
    }
}
