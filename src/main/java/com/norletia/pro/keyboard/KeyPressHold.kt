/*
 * Press handler in which only the backspace key reacts. While the key is held, it repeats
 * tap("⌫"). It must run in a press gesture scope, because it waits for release.
 */
package com.norletia.pro.keyboard

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class KeyPressHold(private val k: String, private val tap: (String) -> Unit) {
    suspend fun PressGestureScope.press(o: Offset) {
        if (k != "⌫") return
        // Holding backspace repeats it after a short initial delay until release.
        coroutineScope {
            val rj = launch {
                // For a one-second hold, taps fire at 450, 510, 570, … 990 ms, which is ten
                // deletes in all.
                delay(450); while (isActive) { tap("⌫"); delay(60) }
            }
            tryAwaitRelease()
            // Cancelling on release or gesture cancel lets coroutineScope return. A release before
            // 450 ms produces no repeat.
            rj.cancel()
        }
    }
}
