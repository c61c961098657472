/*
 * Calls newTab(true) first, then hides the menu with toggleMenu(false), in that order.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleMenu

internal class SoulMenuNewTabAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.newTab(true); vm.toggleMenu(false)
    }
}
