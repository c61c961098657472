/*
 * Puts inactive tabs to sleep through the view model, then shows a toast saying they reload when
 * opened.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.sleepInactiveTabs

class TabSwitcherSleepInactive(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.sleepInactiveTabs()
        vm.toast("Background tabs put to sleep — they reload when opened")
    }
}
