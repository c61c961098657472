/*
 * Hides the menu with toggleMenu(false) and then calls the close-app callback, packaged as a
 * no-argument function object.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleMenu

internal class SoulMenuCloseAppAction(private val vm: BrowserViewModel, private val onCloseApp: () -> Unit) : () -> Unit {
    override fun invoke() {
        vm.toggleMenu(false); onCloseApp()
    }
}
