/*
 * Forwards an invocation to setAsStartPage on the view model, with no added logic.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setAsStartPage

internal class SetAsStartPageAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.setAsStartPage() }
}
