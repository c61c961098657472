/*
 * Lazy-grid item content that draws the Footer with the browser UI state given at construction.
 */
package com.norletia.pro.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.norletia.pro.browser.BrowserUiState

class GridFooterItem(
    private val state: BrowserUiState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Footer(state)
    }
}
