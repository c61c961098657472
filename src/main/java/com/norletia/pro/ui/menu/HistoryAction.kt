/*
 * Function object that forwards each invocation straight to the supplied onHistory callback.
 */
package com.norletia.pro.ui.menu

internal class HistoryAction(
    val onHistory: () -> Unit,
) : () -> Unit {
    override fun invoke() = onHistory()
}
