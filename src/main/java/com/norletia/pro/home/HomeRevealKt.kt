/*
 * Connects HomeReveal to Compose: a pointer modifier records every event as an interaction, and a
 * composable loops while revealed, closing the reveal once idle time runs out.
 */
@file:JvmName("HomeRevealKt")

package com.norletia.pro.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
fun HomeRevealTimer(busy: () -> Boolean) {
    val revealed = HomeReveal.revealed
    val latestBusy = rememberUpdatedState(busy)
    val countdown = remember<suspend CoroutineScope.() -> Unit>(busy) {
        {
            while (HomeReveal.revealed) {
                // Clamped so an expired wait still pauses 250 ms and never more than IDLE_MS.
                delay(HomeReveal.remaining().coerceIn(250L, HomeReveal.IDLE_MS))
                if (HomeReveal.tick(busy = latestBusy.value())) break
            }
        }
    }
    // Keyed on revealed, so opening the reveal starts the loop.
    LaunchedEffect(revealed, countdown)
}

fun Modifier.homeRevealObserver(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees events before child handlers.
            awaitPointerEvent(PointerEventPass.Initial)
            HomeReveal.interact()
        }
    }
}
