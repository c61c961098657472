/*
 * Moves the cursor up by a fixed 0.04 step and, while a drag is in progress, reports the move so
 * the drag follows.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.nudgeMouse
import com.norletia.pro.browser.mouseDragMove

private class NudgeUpAndMove(
    private val vm: BrowserViewModel,
    private val state: BrowserUiState,
) : () -> Unit {
    override fun invoke() {
        // Negative y moves up, matching the downward-positive drag deltas that DragMoveHandler
        // passes on.
        vm.nudgeMouse(0f, -0.04f)
        if (state.mouseDragging) vm.mouseDragMove()
    }
}
