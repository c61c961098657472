package com.norletia.pro.home

import com.norletia.pro.browser.updateAddress
import com.norletia.pro.browser.BrowserViewModel

/** Voice-search text goes into the address bar. */
internal class VoiceAddressUpdate(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        // Only fills the address; nothing is submitted or navigated here.
        vm.updateAddress(text)
    }
}
