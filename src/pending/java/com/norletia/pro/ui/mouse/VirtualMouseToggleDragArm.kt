package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel

internal class VirtualMouseToggleDragArm(
    private val vm: BrowserViewModel,
) : () -> Unit {
    /**
     * Holds no flag of its own, so any drag-arm state lives in the view model.
     */
    override fun invoke() {
        vm.toggleMouseDragArm()
    }
}
