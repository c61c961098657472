/*
 * No-argument callback passing a fixed -160 to mouseScroll, the negation of the down variant's
 * 160.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseScroll

internal class VirtualMouseScrollUp(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseScroll(-160f)
    }
}
