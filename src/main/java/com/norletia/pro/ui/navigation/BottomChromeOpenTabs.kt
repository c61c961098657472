/*
 * Callback that shows the tab switcher by calling toggleTabSwitcher with true.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTabSwitcher

internal class BottomChromeOpenTabs(
    vm: BrowserViewModel,
) : () -> Unit {
    private val vm = vm

    override fun invoke() {
        vm.toggleTabSwitcher(true)
    }
}
