/*
 * Opens the "save" panel when HabitFlow.building holds any steps, otherwise "list", and closes the
 * menu. A null build counts as empty and goes to "list".
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitPanelSaveOrList(private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitUi.panel = if (HabitFlow.building?.isNotEmpty() ?: false) "save" else "list"
            menuState.value = false
        }
    }
}
