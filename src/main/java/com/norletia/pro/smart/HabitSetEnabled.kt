/*
 * Enables or disables a habit by its host through HabitFlow.setEnabled, then reloads the list
 * state from HabitFlow.habits.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

class HabitSetEnabled(private val habit: HabitFlow.Habit, private val listState: MutableState<List<HabitFlow.Habit>>) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        HabitFlow.setEnabled(habit.host, on)
        listState.value = HabitFlow.habits
    }
}
