/*
 * No-argument callback that forwards each invocation to the view model's mouseDoubleClick
 * extension, keeping no state of its own.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseDoubleClick

internal class VirtualMouseDoubleClick(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseDoubleClick()
    }
}
