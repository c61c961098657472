/*
 * Adapts a settings callback into a function object that simply invokes it.
 */
package com.norletia.pro.ui.menu

internal class OpenSettings(private val onSettings: () -> Unit) : () -> Unit {
    override fun invoke() = onSettings()
}
