package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

// Maps each UI state onto [safeMode, tabsRestored, activeTabId].
class SessionStateMapper(private val collector: FlowCollector<List<Any?>>) :
    FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        // Consumers read by index, so this element order must stay fixed.
        collector.emit(listOf(value.safeMode, value.tabsRestored, value.activeTabId))
    }
}
