/*
 * Callback that passes a tap to the view model's goForward.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

internal class BottomChromeForward(
    vm: BrowserViewModel,
) : () -> Unit {
    private val vm = vm

    override fun invoke() {
        vm.goForward()
    }
}
