/*
 * A click handler that calls retryTab on the view model it holds.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel

private class RetryTabClick(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.retryTab()
    }
}
