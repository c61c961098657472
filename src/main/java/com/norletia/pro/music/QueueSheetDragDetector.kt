/*
 * Sets up vertical drag detection for one queue row: each drag delta goes to the reordering
 * handler, and both ending and cancelling the gesture reset the shared offset to zero.
 */
package com.norletia.pro.music

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.queueSheetDragDetector(drag: MutableState<Float>, rowPx: Float, index: Int) = detectVerticalDragGestures(
    onDragEnd = QueueSheetResetDrag(drag = drag),
    onDragCancel = QueueSheetResetDragEnd(drag = drag),
    onVerticalDrag = QueueSheetDragChange(rowPx = rowPx, index = index, drag = drag)
)
