package com.norletia.pro.home

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.loadMoreNews
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreOnScroll<T>(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : FlowCollector<Int> {
    // Loads the next page once the last visible index nears the end of the loaded news.
    override suspend fun emit(value: Int) {
        // With 100 loaded items, loading starts once value reaches 72, because lastIdx must be at
        // least 70.
        val lastIdx = value - 2
        val total = state.endlessNews.size
        // An empty list never triggers loading, and neither does a load already running or an
        // exhausted feed.
        if (total > 0 && !state.endlessNewsLoading && !state.newsExhausted && lastIdx >= total - 30) {
            vm.loadMoreNews()
        }
    }
}
