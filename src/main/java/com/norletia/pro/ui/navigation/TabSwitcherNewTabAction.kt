/*
 * Closes the overflow menu first, then opens a new tab through the view model with newTab(false),
 * the counterpart of TabSwitcherNewTabAlternate.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

class TabSwitcherNewTabAction(
    private val vm: BrowserViewModel,
    private val overflowOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = false
        vm.newTab(false)
    }
}
