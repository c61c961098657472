/*
 * Switches HabitUi.panel to "flow" and closes the menu; the recording flag is left alone.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitPanelFlow(private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitUi.panel = "flow"
            menuState.value = false
        }
    }
}
