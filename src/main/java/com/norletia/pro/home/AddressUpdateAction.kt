/*
 * Adapts a string callback so each text it receives is passed to vm.updateAddress.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.updateAddress
import com.norletia.pro.browser.BrowserViewModel

private class AddressUpdateAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(it: String) {
        vm.updateAddress(it)
    }
}
