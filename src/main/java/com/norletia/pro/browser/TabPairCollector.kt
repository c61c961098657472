package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.flow.FlowCollector

/** Collector for autosave: tabs and activeTabId from the pair; calls writeTabs. */
internal class TabPairCollector(private val viewModel: BrowserViewModel) : FlowCollector<Pair<List<BrowserTab>, String>> {
    override suspend fun emit(value: Pair<List<BrowserTab>, String>) {
        // No deduplication here; every pair that reaches this collector is written.
        viewModel.writeTabs(value.first, value.second)
    }
}
