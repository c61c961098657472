/*
 * Callback that calls openDnsSheet(false) on the view model, so the false flag dismisses the
 * sheet.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openDnsSheet

/** DNS-sheet dismiss (lambda-hoist). */
class CloseDnsSheetAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.openDnsSheet(false)
}
