/*
 * Flips the shared grouped flag, so successive calls alternate between grouped and ungrouped.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

class TabSwitcherToggleGrouped(private val grouped: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        grouped.value = !grouped.value
    }
}
