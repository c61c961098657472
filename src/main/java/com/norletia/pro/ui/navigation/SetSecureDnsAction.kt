/*
 * Callback bound to one SecureDns.Mode at construction; invoking it passes that fixed mode to the
 * view model's setSecureDns.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.net.SecureDns
import com.norletia.pro.browser.setSecureDns

/** Secure-DNS mode selection (lambda-hoist). */
class SetSecureDnsAction(private val vm: BrowserViewModel, private val mode: SecureDns.Mode) : () -> Unit {
    override fun invoke() = vm.setSecureDns(mode)
}
