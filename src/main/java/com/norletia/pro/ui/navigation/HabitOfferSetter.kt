/*
 * Callback that writes the given habit, possibly null, into the shared HabitUi.offer field.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.smart.HabitFlow
import com.norletia.pro.smart.HabitUi

/** Habit strip offer (lambda-hoist). */
object HabitOfferSetter : (HabitFlow.Habit?, Int) -> Unit {
    override fun invoke(h: HabitFlow.Habit?, d: Int) {
        HabitUi.offer = h
    }
}
