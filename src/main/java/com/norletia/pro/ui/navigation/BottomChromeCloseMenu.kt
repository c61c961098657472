/*
 * Callback that hides the browser menu by calling toggleMenu with false.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleMenu

internal class BottomChromeCloseMenu(
    vm: BrowserViewModel,
) : () -> Unit {
    private val vm = vm

    override fun invoke() {
        vm.toggleMenu(false)
    }
}
