/*
 * Fills a lazy grid with one TabGridItem per tab in shown, keyed by tab id so item state follows
 * the tab when the list reorders.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.BrowserTab

/**
 * Keys must be unique, so two tabs with one id break the grid.
 */
private class TabGridContent(
    private val shown: List<BrowserTab>,
    private val state: BrowserUiState,
    private val purple: Long,
    private val vm: BrowserViewModel,
) : (LazyGridScope) -> Unit by ({ grid ->
    grid.items(shown.size, key = { idx -> shown[idx].id }) { idx ->
        TabGridItem(shown, state, purple, vm, idx)
    }
})
