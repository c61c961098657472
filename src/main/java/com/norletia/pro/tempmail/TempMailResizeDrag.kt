package com.norletia.pro.tempmail

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag gesture on `Modifier.pointerInput`; each drag step goes to [TempMailResizeDragStep]. */
internal class TempMailResizeDrag(
    private val ui: TempMailUi,
    private val w: Float,
    private val h: Float,
) {

    /**
     * Runs for as long as the pointer-input block lives; w and h are fixed at construction, so
     * changed bounds need a new instance.
     */
    internal suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures(onDrag = TempMailResizeDragStep(ui, w, h))
    }
}
