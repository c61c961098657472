/*
 * Hands the area's width and height to the view model, truncated toward zero to whole numbers, so
 * 1079.6 becomes 1079.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.updateMouseViewport

internal class VirtualMouseResetViewport(
    private val vm: BrowserViewModel,
    private val w: Float,
    private val h: Float,
) : () -> Unit {
    override fun invoke() {
        vm.updateMouseViewport(w.toInt(), h.toInt())
    }
}
