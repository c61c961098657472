/*
 * Opens media mode through the view model extension and, unlike the new-tab and close-app actions,
 * does not call toggleMenu itself.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openMediaMode

internal class SoulMenuMediaModeAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openMediaMode()
    }
}
