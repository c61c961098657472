/*
 * Forwards an invocation to toggleAdsOnSite on the view model, the site-wide counterpart.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleAdsOnSite

internal class ToggleAllowAdsSiteAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.toggleAdsOnSite() }
}
