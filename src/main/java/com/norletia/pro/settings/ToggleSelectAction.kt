package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

/** Closes the menu, then toggles this row's selection. */
private class ToggleSelectAction(private val onToggleSelect: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit {
    /**
     * Menu state is cleared before the selection callback runs.
     */
    override fun invoke() { menu.value = false; onToggleSelect() }
}
