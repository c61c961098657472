/*
 * Calls HabitFlow.modeC(), then marks recording as active and closes the menu. Both flags are set
 * whatever modeC does.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitModeC(private val recState: MutableState<Boolean>, private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitFlow.modeC()
            recState.value = true
            menuState.value = false
        }
    }
}
