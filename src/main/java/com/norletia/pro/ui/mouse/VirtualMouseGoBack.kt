/*
 * No-argument callback that calls the view model's goBack each time it is invoked.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel

internal class VirtualMouseGoBack(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.goBack()
    }
}
