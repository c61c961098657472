/*
 * Exposes the view model's OCR dismissal as a reusable no-argument callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.dismissOcr

internal class DismissOcrAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissOcr()
    }
}
