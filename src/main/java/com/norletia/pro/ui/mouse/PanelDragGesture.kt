/*
 * Makes the tool panel draggable: the detector sends each move to PanelDragMove, which shifts and
 * clamps the panel inside the w×h area, and start, end and cancel need no handlers.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.norletia.pro.ui.components.ToolSize

private class PanelDragGesture(
    private val toolSize: ToolSize,
    private val w: Float,
    private val h: Float,
    private val panelXState: MutableFloatState,
    private val panelYState: MutableFloatState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures(
            onDrag = PanelDragMove(toolSize, w, h, panelXState, panelYState),
        )
    }
}
