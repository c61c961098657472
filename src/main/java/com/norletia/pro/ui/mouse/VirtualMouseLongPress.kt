/*
 * No-argument callback that forwards each invocation to the view model's mouseLongPress extension,
 * keeping no state of its own.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseLongPress

internal class VirtualMouseLongPress(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseLongPress()
    }
}
