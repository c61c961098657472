/*
 * Moves a floating layer by each drag delta, consumes the pointer change and clamps the position
 * inside the box.
 */
package com.norletia.pro.tempmail

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class TempMailLayerDragHandler(
    private val ui: TempMailUi,
    private val boxWidth: Float,
    private val boxHeight: Float
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset
    ) {
        change.consume()
        // Clamping keeps the layer fully inside the box: with boxWidth 400 and fw 100, fx stays
        // within 0..300. coerceIn throws if fw is larger than boxWidth.
        ui.fx = (ui.fx + dragAmount.x).coerceIn(0f, boxWidth - ui.fw)
        ui.fy = (ui.fy + dragAmount.y).coerceIn(0f, boxHeight - ui.fh)
    }
}
