/*
 * Callback receiving a habit and an Int; its body does nothing.
 */
package com.norletia.pro.smart

object OfferUiCallback : (HabitFlow.Habit, Int) -> Unit { override fun invoke(h: HabitFlow.Habit, l: Int) {} }
