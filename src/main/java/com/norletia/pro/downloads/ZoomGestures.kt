/*
 * Turns pinch and drag gestures into updates of the caller's shared scale and offset state.
 */
package com.norletia.pro.downloads

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Scale is clamped to 1..8, and reaching 1 resets both offsets. For example, scale 1.5 times zoom
 * 0.5 gives 0.75, which is clamped to 1, so the view recenters. Panning accumulates only while
 * zoomed.
 */
internal suspend fun PointerInputScope.zoomGestures(scale: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 8f)
        if (scale.floatValue == 1f) {
            ox.floatValue = 0f; oy.floatValue = 0f
        } else {
            ox.floatValue += pan.x
            oy.floatValue += pan.y
        }
    }
}
