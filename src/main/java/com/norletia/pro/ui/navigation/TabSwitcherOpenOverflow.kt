/*
 * Shows the overflow menu by setting the shared overflowOpen flag to true.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

class TabSwitcherOpenOverflow(private val overflowOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = true
    }
}
