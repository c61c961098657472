/*
 * A click handler that forwards each tap to the view model's reloadTabFresh extension.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.reloadTabFresh

private class ReloadTabFreshClick(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.reloadTabFresh()
    }
}
