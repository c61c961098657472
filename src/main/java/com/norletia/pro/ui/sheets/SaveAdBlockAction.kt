/*
 * Closes the ad-block sheet, calls reload, then toasts a message picked from the state and flags
 * captured at construction.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openAdBlockSheet

internal class SaveAdBlockAction(
    private val vm: BrowserViewModel,
    private val state: BrowserUiState,
    private val allowSite: Boolean,
    private val allowPage: Boolean
) : () -> Unit {
    override fun invoke() {
        vm.openAdBlockSheet(false); vm.reload()
        // An off adBlock wins first; with it on, allowSite false and allowPage true still gives
        // the ads-allowed message.
        vm.toast(when {
            !state.adBlock -> "Saved · ad blocking is off"
            !allowSite && !allowPage -> "Saved · maximum blocking on this page"
            else -> "Saved · ads allowed here"
        })
    }
}
