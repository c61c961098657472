/*
 * Callable whose only effect is clearing the shared HabitUi.panel by setting it to null.
 */
package com.norletia.pro.smart

internal object ClearHabitPanel : Function0<Unit> {
    override fun invoke() {
        HabitUi.panel = null
    }
}
