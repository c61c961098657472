/*
 * Handles taps on the bubble: a tap opens or closes the panel, and a long press hides both the
 * panel and the bubble.
 */
package com.norletia.pro.tempmail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTempMailTaps(ui: TempMailUi) {
    detectTapGestures(
        onTap = { ui.panel = !ui.panel },
        onLongPress = {
            ui.panel = false
            ui.bubble = false
        },
    )
}
