package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel

internal class SoulMenuNightModeAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        // Unlike new tab, this makes no toggleMenu call.
        vm.toggleNightMode()
    }
}
