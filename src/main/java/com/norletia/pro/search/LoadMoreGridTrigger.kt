package com.norletia.pro.search

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreGridTrigger(
    private val state: BrowserUiState,
    private val results: List<AResult>,
    private val loadMore: () -> Unit,
) : FlowCollector<Int> {
    // Requests the next page once the last visible item is near the end of the grid.
    override suspend fun emit(value: Int) {
        // Fires within 24 items of the end, so 100 results fire from index 76; below 24 results,
        // any index fires.
        if (
            !state.searchLoading &&
            !state.searchExhausted &&
            value >= results.size - 24
        ) {
            loadMore()
        }
    }
}
