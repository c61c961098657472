/*
 * Renders the browser destination as one full-size Box whose children stack in composition order,
 * so later layers draw over earlier ones: the web page, a loading cover, the home or results
 * screen, the virtual mouse, the page badges and Music Pro controls, and finally the suggestions.
 * Every choice reads state.value, so the layers follow each BrowserUiState change. User actions go
 * to the view model, and the nav controller is used only to open settings.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.home.HomeScreen
import com.norletia.pro.media.PipQuiet
import com.norletia.pro.search.NorletiaResultsScreen
import com.norletia.pro.shield.FilterEngine
import com.norletia.pro.ui.components.GlassLoadSplash
import com.norletia.pro.ui.mouse.VirtualMouseOverlay

import com.norletia.pro.browser.AppChrome
import com.norletia.pro.ui.components.FloatingSmartBadge
import com.norletia.pro.ui.components.PageRotateControls
import com.norletia.pro.ui.components.SuggestionOverlay
import com.norletia.pro.browser.clearSuggestions
import com.norletia.pro.browser.insertSuggestion
import com.norletia.pro.browser.pickSuggestion
import com.norletia.pro.browser.removeSuggestion

internal class ComposableNavContent(
    private val vm: BrowserViewModel,
    private val state: State<BrowserUiState>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        p1: AnimatedContentScope,
        p2: NavBackStackEntry,
    ) {
        Box(Modifier.fillMaxSize()) {
            // PageView is composed in every state; the home and results screens draw over it.
            PageView(vm, state.value, Modifier.fillMaxSize())
            if (!state.value.showHome) {
                /* Loading splash while a navigation is pending or the web
                flash is suppressed. */
                if (state.value.suppressWebFlash || state.value.pendingNavigationUrl.isNotEmpty()) Box(
                    Modifier.fillMaxSize().background(Color(0xFFF5F7FB)),
                    contentAlignment = Alignment.Center,
                ) {
                    /* Host of the pending URL, without a leading "www.". */
                    val spinHost = remember(state.value.pendingNavigationUrl) {
                        state.value.pendingNavigationUrl.orEmpty().lowercase().let { FilterEngine.hostOf(it) }
                            .removePrefix("www.")
                    }
                    // On the results screen the light cover still hides the page, but the glass
                    // splash is left out.
                    if (!state.value.showNorletiaResults) GlassLoadSplash(spinHost)
                }
            }
            // Home takes precedence: when showHome and showNorletiaResults are both true, only
            // HomeScreen is shown.
            if (state.value.showHome) HomeScreen(state.value, vm, { OpenShopFromHome() }, { nav.go("settings") })
            else if (state.value.showNorletiaResults) NorletiaResultsScreen(state.value, vm, { OpenShopFromResults() })
            // The virtual mouse appears only on a working web page, with no file drop shown and
            // overlays allowed for the current picture-in-picture state.
            if (!FileDrop.shown() && !state.value.showHome && !state.value.showNorletiaResults && !state.value.webViewBroken && PipQuiet.overlaysAllowed(state.value.inPip)) VirtualMouseOverlay(state.value, vm)
            // On a page: the SMART badge and, while the page is rotated, the rotate controls.
            if (!state.value.showHome && !state.value.showNorletiaResults) {
                val t = state.value.tab
                // A tab missing from themedByTab counts as unthemed, since the lookup is compared
                // with true.
                FloatingSmartBadge(t.url, AppChrome.reelFor(t.id, t.url), AppChrome.isAppSite(t.url, AppChrome.themedByTab[t.id] == true), t.isIncognito, Modifier.fillMaxSize())
                PageRotateControls(Modifier.align(Alignment.BottomCenter))
                // Music Pro's pill; its ⋯ opens the control panel under it, which the host keeps.
                var mproPanel by remember(t.id) { mutableStateOf(false) }
                // The panel flag is remembered per tab id, so switching tabs closes it; stacking
                // chip and panel in one end-aligned column keeps the panel under the chip.
                Column(Modifier.align(Alignment.TopEnd), horizontalAlignment = Alignment.End) {
                    com.norletia.pro.music.WebMusicProChip(t.id, panelOpen = mproPanel, onPanel = { mproPanel = it })
                    if (mproPanel) com.norletia.pro.music.WebMusicProPanel(t.id) { mproPanel = false }
                }
            }
            // The address bar's and the home bar's suggestions, docked below whichever of them has focus.
            val s = state.value
            // Composed last, so the suggestions draw over every other layer, home included; each
            // callback forwards to the matching view model action.
            SuggestionOverlay(s.suggestions, s.addressText, s.tab.isIncognito, { vm.pickSuggestion(it) }, { vm.insertSuggestion(it) },
                { vm.clearSuggestions() }, { vm.removeSuggestion(it) })
        }
    }
}
