/*
 * Starts a new recording through HabitFlow.startNew(), then sets the recording flag and closes the
 * menu. Both flags are set whatever startNew does.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitStartNew(private val recState: MutableState<Boolean>, private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitFlow.startNew()
            recState.value = true
            menuState.value = false
        }
    }
}
