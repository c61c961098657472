/*
 * Sets HabitUi.manager to true each time this callback is invoked.
 */
package com.norletia.pro.settings

import com.norletia.pro.smart.HabitUi

private object EnableHabitManager : () -> Unit {
    override fun invoke() {
        HabitUi.manager = true
    }
}
