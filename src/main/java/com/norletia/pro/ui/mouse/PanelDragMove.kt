/*
 * Moves the tool panel by each drag step times the tool scale and keeps its top-left corner
 * between zero and the room left after a 190×240 footprint at that scale.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.norletia.pro.ui.components.ToolSize
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class PanelDragMove(
    private val toolSize: ToolSize,
    private val w: Float,
    private val h: Float,
    private val panelXState: MutableFloatState,
    private val panelYState: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        // coerceAtLeast keeps the upper bound from going negative, which coerceIn would reject;
        // e.g. scale 1.5 on w 250 gives 250 − 285, clamped to 0, pinning the panel left.
        panelXState.floatValue = (panelXState.floatValue + dragAmount.x * toolSize.scale)
            .coerceIn(0f, (w - toolSize.scale * 190f).coerceAtLeast(0f))
        panelYState.floatValue = (panelYState.floatValue + dragAmount.y * toolSize.scale)
            .coerceIn(0f, (h - toolSize.scale * 240f).coerceAtLeast(0f))
    }
}
