/*
 * Composable label for the sleep timer entry that reads the minute count, so it recomposes
 * whenever the timer value changes.
 */
package com.norletia.pro.media

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class SleepLabel(
    private val sleepMin: MutableIntState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Zero means no timer: 0 shows just "Sleep timer", any other value adds the PlayerMath
        // label in parentheses.
        Text("Sleep timer" + if (sleepMin.intValue != 0) " (" + PlayerMath.sleepLabel(sleepMin.intValue) + ")" else "")
    }
}
