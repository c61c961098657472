/*
 * Opens downloads through vm.openDownloads(true), then clears Premium.panel, in that order.
 */
package com.norletia.pro.premium

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openDownloads

internal class DlPanelOpenDownloads(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openDownloads(true)
        Premium.panel = null
    }
}
