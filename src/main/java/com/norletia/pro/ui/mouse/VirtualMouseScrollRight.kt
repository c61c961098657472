/*
 * No-argument callback passing a fixed 160 to mouseScrollX, mirroring the left variant's -160.
 */
package com.norletia.pro.ui.mouse

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.mouseScrollX

internal class VirtualMouseScrollRight(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.mouseScrollX(160f)
    }
}
