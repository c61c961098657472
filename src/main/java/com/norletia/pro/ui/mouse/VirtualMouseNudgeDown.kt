package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.nudgeMouse
import com.norletia.pro.browser.mouseDragMove

/** Nudges the virtual mouse down and keeps an active drag following the pointer. */
internal class VirtualMouseNudgeDown(
    private val vm: BrowserViewModel,
    private val state: BrowserUiState,
) : () -> Unit {
    override fun invoke() {
        // A positive y step moves down, with the same 0.04 size as the horizontal nudges.
        vm.nudgeMouse(0f, 0.04f)
        if (state.mouseDragging) vm.mouseDragMove()
    }
}
