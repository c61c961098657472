/*
 * A click handler that forwards each tap to the view model's openHome extension.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openHome

private class OpenHomeClick(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openHome()
    }
}
