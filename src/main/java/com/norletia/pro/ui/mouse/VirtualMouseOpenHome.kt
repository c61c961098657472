/*
 * No-argument callback that calls the view model's openHome extension each time it is invoked.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openHome

internal class VirtualMouseOpenHome(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.openHome()
    }
}
