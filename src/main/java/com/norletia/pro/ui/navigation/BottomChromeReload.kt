/*
 * Reload action that reads the UI state on each tap. On the home screen it refreshes highlights
 * and trending; otherwise it reloads the page.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.refreshTrendingNow
import com.norletia.pro.browser.refreshHighlightsNow

internal class BottomChromeReload(
    vm: BrowserViewModel,
    state: State<BrowserUiState>,
) : () -> Unit {
    private val vm = vm
    private val state = state

    override fun invoke() {
        if (state.value.showHome) {
            vm.refreshHighlightsNow()
            vm.refreshTrendingNow()
        } else {
            vm.reload()
        }
    }
}
