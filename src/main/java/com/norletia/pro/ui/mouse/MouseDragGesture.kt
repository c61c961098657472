/*
 * Runs the drag detector for the virtual mouse, wiring start, end and cancel to the handlers that
 * begin or end a drag and each move to a cursor nudge.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

private class MouseDragGesture(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
    private val w: Float,
    private val h: Float,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // A new DragMoveHandler is built per move event; it holds only vals, so nothing carries
        // between steps.
        scope.detectDragGestures(
            onDragStart = DragStartHandler(state, vm),
            onDragEnd = DragEndHandler(state, vm),
            onDragCancel = DragCancelHandler(state, vm),
        ) { change, dragAmount -> DragMoveHandler(vm, w, h, state).invoke(change, dragAmount) }
    }
}
