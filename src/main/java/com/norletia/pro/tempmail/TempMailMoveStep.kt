package com.norletia.pro.tempmail

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag callback: moves `bx`/`by` by the drag, keeping the element inside `w` x `h`. */
internal class TempMailMoveStep(
    private val ui: TempMailUi,
    private val w: Float,
    private val scope: PointerInputScope,
    private val h: Float,
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(ch: PointerInputChange, d: Offset) {
        ch.consume()
        // The element's own size keeps its far edge inside; w = 1080 and width 300 allow bx
        // 0..780. An element wider than w makes coerceIn throw.
        ui.bx = (ui.bx + d.x).coerceIn(0f, w - scope.size.width)
        ui.by = (ui.by + d.y).coerceIn(0f, h - scope.size.height)
    }
}
