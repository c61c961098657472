/*
 * Callback that hides the open panel by setting HabitUi.panel to null.
 */
package com.norletia.pro.smart

internal object ClosePanelAction : (() -> Unit) {
    override fun invoke() { HabitUi.panel = null }
}
