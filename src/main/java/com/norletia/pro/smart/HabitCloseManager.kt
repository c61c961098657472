/*
 * Hides the habit manager by setting HabitUi.manager to false.
 */
package com.norletia.pro.smart

object HabitCloseManager : Function0<Unit> {
    override fun invoke() {
        HabitUi.manager = false
    }
}
