/*
 * Navigation destination content that shows TtsSettingsScreen with the current browser UI state
 * and view model, and goes back through SafePopAction on the held nav controller.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.settings.TtsSettingsScreen

/** نظام TTS Settings — يعرض شاشة إعدادات نطق الصفحة. */
class TtsSettingsRoute(
    private val vm: BrowserViewModel,
    private val stateDelegate: State<BrowserUiState>,
    private val nav: NavHostController,
) {
    /**
     * The scope and entry parameters go unused; only the held view model, state and controller
     * drive the screen.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Delegated reading ties recomposition to changes in the browser UI state.
        val s by stateDelegate
        // The back callback is rebuilt on each recomposition.
        TtsSettingsScreen(s, vm, onBack = SafePopAction(nav))
    }
}
