package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/** نظام تبديل وضع ملء الشاشة. */
class ToggleFullScreenAction(private val vm: BrowserViewModel) : () -> Unit {
    /**
     * Shaped as () -> Unit so it can be passed straight to click handlers.
     */
    override fun invoke() {
        vm.toggleFullScreen()
    }
}
