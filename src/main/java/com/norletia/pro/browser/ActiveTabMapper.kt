package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

// Maps each UI state onto its active tab id.
class ActiveTabMapper(private val collector: FlowCollector<String>) :
    FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        // Every state's id is passed on, repeats included, with no deduplication.
        collector.emit(value.activeTabId)
    }
}
