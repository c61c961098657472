/*
 * Callback that turns virtual mouse mode off by passing false to setVirtualMouse.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setVirtualMouse

private class ExitVirtualMouse(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.setVirtualMouse(false)
    }
}
