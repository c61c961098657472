/*
 * Clears Premium.panel, then calls vm.newTab(true) when invoked as a no-argument callback.
 */
package com.norletia.pro.premium

import com.norletia.pro.browser.BrowserViewModel

internal class BioPanelUnlock(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        Premium.panel = null
        vm.newTab(true)
    }
}
