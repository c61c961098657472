/*
 * Maps a habit to its host, for use as a selector or item key.
 */
package com.norletia.pro.smart

object HabitHostSelector : Function1<HabitFlow.Habit, Any?> {
    override fun invoke(it: HabitFlow.Habit): Any? {
        return it.host
    }
}
