package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/** Whether the Home page is showing (lambda-hoist). */
class ShowHomeCheck(private val vm: BrowserViewModel) : () -> Boolean {
    /**
     * Reads state.value on every call, so the answer is never cached here.
     */
    override fun invoke(): Boolean = vm.state.value.showHome
}
