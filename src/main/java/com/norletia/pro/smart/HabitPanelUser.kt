package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

/**
 * Switches HabitUi.panel to "user" and closes the menu; the recording flag is left alone.
 */
class HabitPanelUser(private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitUi.panel = "user"
            menuState.value = false
        }
    }
}
