/*
 * Forwards an invocation to toggleAdsOnPage on the view model, with no arguments.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleAdsOnPage

internal class ToggleAllowAdsPageAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.toggleAdsOnPage() }
}
