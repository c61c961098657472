package com.norletia.pro.tempmail

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Resize drag: changes `ui.fw`/`fh` by the drag, kept between the minimum
 * size and the space left from `ui.fx`/`fy` to `w`/`h`.
 */
internal class TempMailResizeGesture(
    private val ui: TempMailUi,
    private val minW: Float,
    private val w: Float,
    private val minH: Float,
    private val h: Float,
) {

    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures(
            onDrag = { change, d ->
                change.consume()
                ui.fw = (ui.fw + d.x).coerceIn(minW, w - ui.fx)
                ui.fh = (ui.fh + d.y).coerceIn(minH, h - ui.fy)
            },
        )
    }
}
