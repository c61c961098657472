/*
 * Works like TabSwitcherNewTabAction but passes true to newTab; the overflow menu uses it for its
 * "New private tab" item.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

class TabSwitcherNewTabAlternate(
    private val vm: BrowserViewModel,
    private val overflowOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = false
        vm.newTab(true)
    }
}
