/*
 * Applies a sleep option. Positive minutes set a wall-clock deadline, zero clears it, and negative
 * minutes pause at the end of the current item and turn looping off. It then closes the menu and
 * shows the option's label.
 */
package com.norletia.pro.media

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class SetSleepTimerAction(
    private val minutes: Int,
    private val exo: ExoPlayer,
    private val sleepMin: androidx.compose.runtime.MutableIntState,
    private val sleepAt: androidx.compose.runtime.MutableLongState,
    private val loop: androidx.compose.runtime.MutableState<Boolean>,
    private val showSleep: androidx.compose.runtime.MutableState<Boolean>,
    private val gestureHud: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        sleepMin.intValue = minutes
        // E.g. 15 minutes stores now plus 900000 ms; zero or negative minutes store 0.
        sleepAt.longValue =
            if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
        exo.pauseAtEndOfMediaItems = minutes < 0      // negative: pause at end of the current item
        if (minutes < 0 && loop.value) {
            loop.value = false; exo.repeatMode = Player.REPEAT_MODE_OFF
        }
        showSleep.value = false
        gestureHud.value = "Sleep: ${PlayerMath.sleepLabel(minutes)}"
    }
}
