/*
 * Selects a mode by writing its fixed index, for example 2, into the shared mode state.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableIntState

class TabSwitcherSelectMode(
    private val index: Int,
    private val mode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        mode.intValue = index
    }
}
