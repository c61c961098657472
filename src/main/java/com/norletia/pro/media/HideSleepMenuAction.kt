/*
 * Hides the sleep menu; SetSleepTimerAction also clears this flag after a choice.
 */
package com.norletia.pro.media

internal class HideSleepMenuAction(private val showSleep: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showSleep.value = false }
}
