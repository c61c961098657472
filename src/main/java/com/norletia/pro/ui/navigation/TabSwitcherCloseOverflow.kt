/*
 * Hides the overflow menu by setting the shared overflowOpen flag to false.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

class TabSwitcherCloseOverflow(private val overflowOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = false
    }
}
