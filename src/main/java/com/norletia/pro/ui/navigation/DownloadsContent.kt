/*
 * Shows the downloads screen for a navigation destination, giving it the shared browser view
 * model, the current UI state and a close callback built from the navigation controller.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.settings.DownloadsScreen

internal class DownloadsContent(
    private val vm: BrowserViewModel,
    private val stateDelegate: State<BrowserUiState>,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Because stateDelegate.value is read while composing, each browser state change
        // recomposes the downloads screen with the new value.
        DownloadsScreen(
            state = stateDelegate.value,
            vm = vm,
            onClose = SafePopAction(nav),
        )
    }
}
