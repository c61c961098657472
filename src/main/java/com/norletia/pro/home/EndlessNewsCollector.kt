package com.norletia.pro.home

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.loadMoreNews
import kotlinx.coroutines.flow.FlowCollector

/** Load-more trigger: when the user nears the end of rows and more pages
 *  exist, go fetch the next one (endless infinite-scroll). */
internal class EndlessNewsCollector(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : FlowCollector<Int> {
    @Suppress("unused")
    override suspend fun emit(value: Int) {
        // Fires within 8 rows of the end. With 20 items, index 12 or higher loads more. Fewer than
        // 8 items always qualify.
        if (value >= state.endlessNews.size - 8 && !state.endlessNewsLoading && !state.newsExhausted) vm.loadMoreNews()
    }
}
