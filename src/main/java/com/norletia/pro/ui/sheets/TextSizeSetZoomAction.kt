package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTextZoom

/** Click lambda that applies a fixed text zoom. */
private class TextSizeSetZoomAction(private val vm: BrowserViewModel, private val v: Int) : () -> Unit {
    /**
     * Applies the captured value as given; nothing here rounds or clamps it.
     */
    override fun invoke() { vm.setTextZoom(v) }
}
