/*
 * No-argument callback that forwards each invocation to the view model's mouseLeftClick extension,
 * keeping no state of its own.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseLeftClick

internal class VirtualMouseLeftClick(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseLeftClick()
    }
}
