/*
 * Wraps the view model's openDownloads call with false as a no-argument callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openDownloads

internal class OpenDownloadsAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openDownloads(false)
    }
}
