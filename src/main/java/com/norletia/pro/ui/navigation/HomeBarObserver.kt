/*
 * Loops until its coroutine is cancelled and calls HomeReveal.interact for each pointer event.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.norletia.pro.home.HomeReveal

private suspend fun AwaitPointerEventScope.homeBarObserver() {
    while (true) {
        // The Initial pass sees each event before child elements handle it.
        awaitPointerEvent(PointerEventPass.Initial)
        HomeReveal.interact()
    }
}
