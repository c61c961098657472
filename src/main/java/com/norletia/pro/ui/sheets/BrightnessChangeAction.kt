package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setWindowBrightness

/** Applies a new window brightness, clamped to 0.02..1. */
internal class BrightnessChangeAction(private val vm: BrowserViewModel) : (Float) -> Unit {
    /**
     * Inputs below 0.02, including 0 and -1, become 0.02; inputs above 1 become 1.
     */
    override fun invoke(value: Float) = vm.setWindowBrightness(value.coerceIn(0.02f, 1f))
}
