/*
 * No-argument callback passing a fixed 160 to mouseScroll; the up variant passes -160 instead.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseScroll

internal class VirtualMouseScrollDown(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseScroll(160f)
    }
}
