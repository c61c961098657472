/*
 * Confirms a recorded habit. The recording and menu flags are cleared only when
 * HabitFlow.okBuild() returns true; otherwise both stay as they are.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitBuildConfirm(private val recState: MutableState<Boolean>, private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        if (HabitFlow.okBuild()) {
            recState.value = false
            menuState.value = false
        }
    }
}
