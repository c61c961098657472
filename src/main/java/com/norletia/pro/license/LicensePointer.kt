/*
 * Awaits pointer events forever, consuming every change so nothing beneath receives them, until
 * the coroutine is cancelled.
 */
package com.norletia.pro.license

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumePointerChanges() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
