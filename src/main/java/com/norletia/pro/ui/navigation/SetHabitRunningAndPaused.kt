/*
 * Writes both HabitUi flags in one call, running first and then paused.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.smart.HabitUi

// Mirrors the running/paused flags into HabitUi.
private object SetHabitRunningAndPaused : Function2<Boolean, Boolean, Unit> {
    override fun invoke(running: Boolean, paused: Boolean) {
        HabitUi.aRunning = running
        HabitUi.aPaused = paused
    }
}
