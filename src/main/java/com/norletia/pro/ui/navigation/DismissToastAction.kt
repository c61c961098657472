/*
 * Exposes the view model's toast dismissal as a no-argument callback for UI handlers.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.dismissToast

internal class DismissToastAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissToast()
    }
}
