/*
 * Shows the extensions screen with the shared browser view model and the current UI state; this
 * class holds no navigation controller, so no close or navigation callback is passed from here.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.extensions.ExtensionsScreen

internal class ExtensionsContent(
    private val vm: BrowserViewModel,
    private val stateDelegate: State<BrowserUiState>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading stateDelegate.value here ties the screen to later browser state changes.
        ExtensionsScreen(
            state = stateDelegate.value,
            vm = vm,
        )
    }
}
