/*
 * When invoked, wraps onSettings in OpenSettings and hands it to MenuStack.launch.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.ui.components.MenuStack

internal class LaunchSettings(private val onSettings: () -> Unit) : () -> Unit {
    override fun invoke() { MenuStack.launch(OpenSettings(onSettings)) }
}
