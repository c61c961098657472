package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel

/**
 * Separate from SetAsStartPageAction; each calls its own view model setter.
 */
internal class SetAsHomepageAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.setAsHomepage() }
}
