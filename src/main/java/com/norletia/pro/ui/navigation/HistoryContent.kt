/*
 * Shows the history screen for a navigation destination, handing it the shared browser view model,
 * the current UI state and a close callback built from the navigation controller.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.settings.HistoryScreen

internal class HistoryContent(
    private val vm: BrowserViewModel,
    private val stateDelegate: State<BrowserUiState>,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The state is read from stateDelegate.value during composition, so history redraws when
        // the browser state changes.
        HistoryScreen(
            state = stateDelegate.value,
            vm = vm,
            onClose = SafePopAction(nav),
        )
    }
}
