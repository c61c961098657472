/*
 * No-argument callback that forwards each invocation to the view model's mouseRightClick
 * extension, keeping no state of its own.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseRightClick

internal class VirtualMouseRightClick(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseRightClick()
    }
}
