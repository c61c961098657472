/*
 * Stops the flow through HabitFlow.stopFlow() and closes the menu, leaving the recording flag
 * untouched.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitStopFlow(private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitFlow.stopFlow()
            menuState.value = false
        }
    }
}
