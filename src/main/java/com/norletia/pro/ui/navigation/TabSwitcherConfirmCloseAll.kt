/*
 * Moves from the overflow menu to the close-all confirmation in one call, clearing overflowOpen
 * and then setting confirmCloseAll.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

class TabSwitcherConfirmCloseAll(
    private val overflowOpen: MutableState<Boolean>,
    private val confirmCloseAll: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = false
        confirmCloseAll.value = true
    }
}
