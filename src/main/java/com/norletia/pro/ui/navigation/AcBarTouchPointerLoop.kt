/*
 * Endless pointer loop that keeps the flag true while any pointer is pressed and calls
 * AppChrome.reelTap on every event.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.norletia.pro.browser.AppChrome

internal suspend fun AwaitPointerEventScope.awaitAcBarTouches(acTouchingBars: MutableState<Boolean>) {
    while (true) {
        // The Initial pass sees events before child handlers do.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        acTouchingBars.value = event.changes.any { it.pressed }
        AppChrome.reelTap()
    }
}
