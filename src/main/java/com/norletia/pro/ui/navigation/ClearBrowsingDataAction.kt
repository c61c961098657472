/*
 * Callback holding the view model; each invocation calls its clearBrowsingData extension once.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.clearBrowsingData

/** Clear browsing data (lambda-hoist). */
class ClearBrowsingDataAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.clearBrowsingData()
}
