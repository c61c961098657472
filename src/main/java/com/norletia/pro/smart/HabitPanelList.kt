/*
 * Switches HabitUi.panel to "list" and closes the menu; the recording flag is left alone.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitPanelList(private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitUi.panel = "list"
            menuState.value = false
        }
    }
}
