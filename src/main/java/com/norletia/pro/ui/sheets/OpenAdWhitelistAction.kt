/*
 * Calls openAdWhitelist(true) on the view model; CloseAdWhitelistAction passes false for the
 * reverse.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openAdWhitelist

internal class OpenAdWhitelistAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.openAdWhitelist(true) }
}
