package com.norletia.pro.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norletia.pro.assist.SearchAssistCard
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

class NorletiaSearchAssistItem(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card reads the current norletiaQuery and gets two callbacks, one to show results and
        // one to open urls.
        SearchAssistCard(
            state.norletiaQuery,
            ShowNorletiaResults(vm),
            NavigateToUrl(vm),
        )
    }
}
