package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.imageOpenInNewTab

/** Long-press image menu "Open in new tab". */
internal class ImageOpenInNewTabAction(private val vm: BrowserViewModel) : () -> Unit {
    /**
     * This only delegates, and the class holds no state beyond vm.
     */
    override fun invoke() = vm.imageOpenInNewTab()
}
