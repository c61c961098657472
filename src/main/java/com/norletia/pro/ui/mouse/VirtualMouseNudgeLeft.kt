package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.nudgeMouse
import com.norletia.pro.browser.mouseDragMove

/** Nudges the virtual mouse left and keeps an active drag following the pointer. */
internal class VirtualMouseNudgeLeft(
    private val vm: BrowserViewModel,
    private val state: BrowserUiState,
) : () -> Unit {
    override fun invoke() {
        // A negative x step of 0.04 moves left, and the drag update below runs after it.
        vm.nudgeMouse(-0.04f, 0f)
        if (state.mouseDragging) vm.mouseDragMove()
    }
}
