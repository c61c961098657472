package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.flow.FlowCollector

/** Internal collector that maps BrowserUiState to Pair<List<BrowserTab>, String> (tabs, activeTabId). */
internal class PairMapCollector(private val downstream: FlowCollector<Pair<List<BrowserTab>, String>>) : FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        // A new Pair is built for every state; compare its fields, as PairComparator does.
        downstream.emit(value.tabs to value.activeTabId)
    }
}
