/*
 * Forwards an invocation to the view model's setAsHomepage, adding no logic of its own.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setAsHomepage

internal class SetAsHomepageAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.setAsHomepage() }
}
