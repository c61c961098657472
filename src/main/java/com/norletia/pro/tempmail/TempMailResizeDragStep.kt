package com.norletia.pro.tempmail

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** One drag step on the resize handle: grows or shrinks the window, at most to the region [w]×[h]. */
internal class TempMailResizeDragStep(
    private val ui: TempMailUi,
    private val w: Float,
    private val h: Float,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, drag: Offset) {
        change.consume()
        ui.fw = (ui.fw + drag.x).coerceIn(0f, w)
        ui.fh = (ui.fh + drag.y).coerceIn(0f, h)
    }
}
