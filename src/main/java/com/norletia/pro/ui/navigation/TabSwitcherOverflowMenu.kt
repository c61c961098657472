/*
 * Composable that fills the tab switcher's overflow dropdown, giving each item a small action
 * object that shares overflowOpen and confirmCloseAll with the rest of the switcher. The new-tab
 * items close the menu and open a tab right away. Close-all only closes the menu and raises the
 * confirmation flag, and closes no tabs itself.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

class TabSwitcherOverflowMenu(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
    private val overflowOpen: MutableState<Boolean>,
    private val confirmCloseAll: MutableState<Boolean>,
) {
    /** Items of the tab switcher's overflow dropdown. */
    @Composable
    operator fun invoke(solidDropdownMenu: ColumnScope) {
        DropdownMenuItem(
            text = { Text("New tab") },
            onClick = TabSwitcherNewTabAction(
                vm,
                overflowOpen,
            ),
        )
        // The private-tab item is left out entirely while state.safeMode is true.
        if (!state.safeMode) {
            DropdownMenuItem(
                text = { Text("New private tab") },
                onClick = TabSwitcherNewTabAlternate(vm, overflowOpen),
            )
        }
        // remember keeps one handler instance across recompositions, while the new-tab items build
        // a fresh handler on each composition.
        val onCloseAll = remember { TabSwitcherConfirmCloseAll(overflowOpen, confirmCloseAll) }
        DropdownMenuItem(
            text = { Text("Close all tabs") },
            onClick = onCloseAll,
        )
    }
}
