/*
 * Callback that reports the menu opening to AppChrome with the current tab's URL, or null when
 * there is no tab, and then shows the menu.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.AppChrome
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.browser.toggleMenu

internal class BottomChromeOpenMenu(
    tab: BrowserTab?,
    vm: BrowserViewModel,
) : () -> Unit {
    private val tab = tab
    private val vm = vm

    override fun invoke() {
        AppChrome.menuOpened(tab?.url)
        vm.toggleMenu(true)
    }
}
