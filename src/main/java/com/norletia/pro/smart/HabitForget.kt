/*
 * Removes a habit by its host through HabitFlow.forget, then reloads the list state from
 * HabitFlow.habits so the UI shows the change.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitForget(private val habit: HabitFlow.Habit, private val listState: MutableState<List<HabitFlow.Habit>>) : Function0<Unit> {
    override fun invoke() {
        HabitFlow.forget(habit.host)
        listState.value = HabitFlow.habits
    }
}
