package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel

internal class CloseAdWhitelistAction(private val vm: BrowserViewModel) : () -> Unit {
    /**
     * Counterpart of OpenAdWhitelistAction; passing false closes the whitelist.
     */
    override fun invoke() { vm.openAdWhitelist(false) }
}
