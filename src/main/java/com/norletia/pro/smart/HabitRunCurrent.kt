/*
 * Calls HabitFlow.runForCurrent() and changes no UI state itself.
 */
package com.norletia.pro.smart

object HabitRunCurrent : Function0<Unit> {
    override fun invoke() {
        HabitFlow.runForCurrent()
    }
}
