/*
 * Ends the drag on cancel only if one is in progress; unlike the end handler, an armed-only drag
 * is left untouched.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseDragEnd

internal class DragCancelHandler(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        if (state.mouseDragging) vm.mouseDragEnd()
    }
}
