/*
 * Hides the tab switcher by calling toggleTabSwitcher with false on the given view model.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTabSwitcher

class TabSwitcherHideSwitcher(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleTabSwitcher(false)
    }
}
