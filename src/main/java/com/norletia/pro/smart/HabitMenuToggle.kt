/*
 * Toggles the menu open or closed. It also sets the recording flag to whether HabitFlow.building
 * is non-null, so the menu reflects an active build.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitMenuToggle(private val menuState: MutableState<Boolean>, private val recState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            menuState.value = !menuState.value
            recState.value = HabitFlow.building != null
        }
    }
}
