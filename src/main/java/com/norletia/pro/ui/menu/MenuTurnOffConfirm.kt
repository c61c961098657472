/*
 * The confirm action: it clears MenuOn.confirm, closes the menu through toggleMenu(false), then
 * calls turnOffTor, in that order.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.browser.turnOffTor

internal class MenuTurnOffConfirm(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        MenuOn.confirm = null
        this.vm.toggleMenu(false);
        this.vm.turnOffTor();
    }
}
