/*
 * Shows the shop screen with the current browser UI state and view model, giving it a back action
 * built from the navigation controller and a buy action built from both the controller and the
 * view model.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.shop.ShopScreen

internal class ShopContent(
    private val vm: BrowserViewModel,
    private val stateDelegate: State<BrowserUiState>,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The state is read during composition, so the shop redraws on browser state changes.
        ShopScreen(
            state = stateDelegate.value,
            vm = vm,
            onBack = ShopBackAction(nav),
            onBuy = ShopNavigateAction(nav, vm),
        )
    }
}
