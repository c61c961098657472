/*
 * Calls openAdWhitelist(false) on the view model; OpenAdWhitelistAction passes true for the
 * reverse.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openAdWhitelist

internal class CloseAdWhitelistAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.openAdWhitelist(false) }
}
