/*
 * Calls torNewIdentity on the given view model each time it is invoked, with no other effect.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.torNewIdentity

class BrowserChromeTorNewIdentity(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.torNewIdentity()
    }
}
