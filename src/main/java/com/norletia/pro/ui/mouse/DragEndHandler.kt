/*
 * Calls mouseDragEnd when the finger lifts if a drag has begun or is merely armed, so both states
 * go through the same end path.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseDragEnd

internal class DragEndHandler(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        if (state.mouseDragging || state.mouseDragArmed) vm.mouseDragEnd()
    }
}
