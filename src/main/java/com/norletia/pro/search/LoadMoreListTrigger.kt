package com.norletia.pro.search

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreListTrigger(
    private val state: BrowserUiState,
    private val results: List<AResult>,
    private val loadMore: () -> Unit,
) : FlowCollector<Int> {
    // Requests the next page once the last visible item is near the end of the list.
    override suspend fun emit(value: Int) {
        // Fires within 20 items of the end, so 50 results fire from index 30; below 20 results,
        // any index fires.
        if (
            !state.searchLoading &&
            !state.searchExhausted &&
            value >= results.size - 20
        ) {
            loadMore()
        }
    }
}
