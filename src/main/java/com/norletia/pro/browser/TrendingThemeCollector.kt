/*
 * Handles each emitted theme id in three steps: it passes the id to ActiveTrendingTheme.apply,
 * stores it in state as trendingThemeId, then calls refreshBackdrop with the same id.
 */
package com.norletia.pro.browser

import com.norletia.pro.ui.theme.ActiveTrendingTheme
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TrendingThemeCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        ActiveTrendingTheme.apply(value)
        viewModel._state.update { it.copy(trendingThemeId = value) }
        viewModel.refreshBackdrop(value)
    }
}
