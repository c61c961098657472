/*
 * Shows the settings screen and wires each of its six open callbacks to a route string passed to
 * nav.go, making settings the entry point to the extensions, bookmarks, history, downloads,
 * translator and tts destinations.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.settings.SettingsScreen

internal class SettingsContent(
    private val vm: BrowserViewModel,
    private val stateDelegate: State<BrowserUiState>,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each callback is a lambda that only calls nav.go when the screen fires it, so composing
        // settings never navigates by itself; the current state comes from stateDelegate.value.
        SettingsScreen(
            state = stateDelegate.value,
            vm = vm,
            onOpenExtensions = { nav.go("extensions") },
            onOpenBookmarks = { nav.go("bookmarks") },
            onOpenHistory = { nav.go("history") },
            onOpenDownloads = { nav.go("downloads") },
            onOpenTranslator = { nav.go("translator") },
            onOpenTts = { nav.go("tts") },
        )
    }
}
