/*
 * Lets the user drag the mail bubble. Each drag step is consumed and added to the stored bx/by
 * position, which is clamped so the bubble stays within right and bottom.
 */
package com.norletia.pro.tempmail

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTempMailDrag(
    ui: TempMailUi,
    right: Float,
    bottom: Float,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Keep the bubble inside the available area.
        ui.bx = (ui.bx + dragAmount.x).coerceIn(0f, maxOf(0f, right - size.width))
        ui.by = (ui.by + dragAmount.y).coerceIn(0f, maxOf(0f, bottom - size.height))
    }
}
