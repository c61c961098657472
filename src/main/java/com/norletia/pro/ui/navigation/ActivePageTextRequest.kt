package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.activePageText

/** ((String) -> Unit) -> Unit — asks the view model for the active page text. */
private class ActivePageTextRequest(private val vm: BrowserViewModel) : ((String) -> Unit) -> Unit {
    /**
     * The page text comes back only through cb, never as a return value.
     */
    override fun invoke(cb: (String) -> Unit) {
        vm.activePageText(cb)
    }
}
