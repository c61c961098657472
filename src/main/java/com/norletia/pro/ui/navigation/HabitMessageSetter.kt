package com.norletia.pro.ui.navigation

import com.norletia.pro.smart.HabitUi

/** Habit strip message with its timestamp (lambda-hoist). */
object HabitMessageSetter : (String?) -> Unit {
    override fun invoke(s: String?) {
        // The stamp updates on every call, including null, so clearing also refreshes it.
        HabitUi.msg = s; HabitUi.stamp = System.currentTimeMillis()
    }
}
