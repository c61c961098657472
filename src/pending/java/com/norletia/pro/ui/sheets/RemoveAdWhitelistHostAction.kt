package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel

/**
 * The host is fixed at construction, so each host needs its own instance.
 */
internal class RemoveAdWhitelistHostAction(
    private val vm: BrowserViewModel,
    private val host: String
) : () -> Unit {
    override fun invoke() { vm.removeAdWhitelistHost(host) }
}
