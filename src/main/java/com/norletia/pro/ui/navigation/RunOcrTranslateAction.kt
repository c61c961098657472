/*
 * Starts the view model's image OCR-and-translate run from a no-argument UI callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.runImageOcrTranslate

internal class RunOcrTranslateAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.runImageOcrTranslate()
    }
}
