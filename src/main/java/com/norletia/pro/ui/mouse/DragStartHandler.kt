/*
 * Begins a virtual-mouse drag at gesture start only if the drag was armed beforehand; the start
 * offset is unused, so only the armed flag decides.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.ui.geometry.Offset
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseDragBegin

internal class DragStartHandler(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : (Offset) -> Unit {
    override fun invoke(start: Offset) {
        if (state.mouseDragArmed) vm.mouseDragBegin()
    }
}
