/*
 * Calls openAdBlockSheet(false) on the view model, then runs the supplied onSettings callback, in
 * that order.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openAdBlockSheet

internal class OpenAdBlockSettingsAction(
    private val vm: BrowserViewModel,
    private val onSettings: () -> Unit
) : () -> Unit {
    override fun invoke() { vm.openAdBlockSheet(false); onSettings() }
}
