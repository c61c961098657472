/*
 * Allows the url through HarmGuard for the session, then asks the view model to navigate there;
 * navigation errors are swallowed.
 */
package com.norletia.pro.browser

import com.norletia.pro.privacy.HarmGuard

class HarmAllowAction(
    private val guard: HarmGuard,
    private val url: String,
    private val manager: TabWebViewManager
) : () -> Unit {

    override fun invoke() {
        guard.allowForSession(url)
        runCatching { manager.vm.navigateTo(url) }
    }
}
