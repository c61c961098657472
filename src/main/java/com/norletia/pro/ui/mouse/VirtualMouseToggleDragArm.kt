/*
 * No-argument callback that calls the view model's toggleMouseDragArm extension on each
 * invocation, keeping no state itself.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleMouseDragArm

internal class VirtualMouseToggleDragArm(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.toggleMouseDragArm()
    }
}
