/*
 * Forwards an invocation to the view model's addToNorletiaHomepage, with no other effect.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.addToNorletiaHomepage

internal class AddToHomepageAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.addToNorletiaHomepage() }
}
