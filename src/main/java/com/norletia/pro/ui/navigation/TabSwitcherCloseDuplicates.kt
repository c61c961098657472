/*
 * Closes duplicate tabs through the view model and toasts the count it returns, for example
 * "Closed 2 duplicate tab(s)".
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

class TabSwitcherCloseDuplicates(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        val n = vm.closeDuplicateTabs()
        vm.toast("Closed $n duplicate tab(s)")
    }
}
