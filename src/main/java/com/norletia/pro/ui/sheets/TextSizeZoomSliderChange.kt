package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTextZoom

/** Value-change lambda; truncates the zoom to a multiple of 5. */
private class TextSizeZoomSliderChange(private val vm: BrowserViewModel) : (Float) -> Unit {
    /**
     * toInt truncates toward zero, so 123.7 gives 120 and 119.9 gives 115.
     */
    override fun invoke(f: Float) { vm.setTextZoom((f / 5).toInt() * 5) }
}
