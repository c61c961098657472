/*
 * A click handler that asks the view model to open the error tab in a new tab.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openErrorTabInNewTab

private class OpenErrorTabClick(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openErrorTabInNewTab()
    }
}
