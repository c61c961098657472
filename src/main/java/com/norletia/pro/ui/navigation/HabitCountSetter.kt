package com.norletia.pro.ui.navigation

import com.norletia.pro.smart.HabitUi

/** Habit strip count; pins the strip from 2 on (lambda-hoist). */
object HabitCountSetter : (Int?) -> Unit {
    override fun invoke(n: Int?) {
        HabitUi.count = n
        // This only ever sets the pin, so a later null or 1 leaves it pinned.
        if (n != null && n >= 2) HabitUi.hPinned = true
    }
}
