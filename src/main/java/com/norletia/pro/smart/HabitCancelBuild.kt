/*
 * Cancels the recording through HabitFlow.cancelBuild(), then clears the recording and menu flags
 * without checking any result.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitCancelBuild(private val recState: MutableState<Boolean>, private val menuState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        run {
            HabitFlow.cancelBuild()
            recState.value = false
            menuState.value = false
        }
    }
}
