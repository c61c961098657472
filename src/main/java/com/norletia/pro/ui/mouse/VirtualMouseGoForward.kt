/*
 * No-argument callback that calls the view model's goForward each time it is invoked.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel

internal class VirtualMouseGoForward(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.goForward()
    }
}
