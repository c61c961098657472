/*
 * No-argument callback that calls the view model's snapMouseToNearestCorner extension each time it
 * is invoked.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.snapMouseToNearestCorner

internal class VirtualMouseSnapToCorner(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.snapMouseToNearestCorner()
    }
}
