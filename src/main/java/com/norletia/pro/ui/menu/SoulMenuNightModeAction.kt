/*
 * Toggles night mode through the view model extension; this action does not call toggleMenu.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleNightMode

internal class SoulMenuNightModeAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleNightMode()
    }
}
