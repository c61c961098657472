/*
 * Function object that forwards each call unchanged to the onSettings callback.
 */
package com.norletia.pro.ui.menu

internal class SettingsAction(
    val onSettings: () -> Unit,
) : () -> Unit {
    override fun invoke() = onSettings()
}
