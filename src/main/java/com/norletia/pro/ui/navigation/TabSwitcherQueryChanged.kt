/*
 * Text-change handler that stores each new query string in the shared tabQuery state.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

class TabSwitcherQueryChanged(private val tabQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        tabQuery.value = it
    }
}
