package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setWindowBrightness

/**
 * Sets the window brightness to -1 when enabled, otherwise to 0.6.
 */
internal class BrightnessToggleAction(private val vm: BrowserViewModel) : (Boolean) -> Unit {
    /**
     * This path skips the clamp, so -1 reaches the view model unchanged.
     */
    override fun invoke(enabled: Boolean) = vm.setWindowBrightness(if (enabled) -1f else 0.6f)
}
