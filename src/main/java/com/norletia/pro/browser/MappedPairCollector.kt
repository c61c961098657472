package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes (tabs, active id) on with each tab's live-page fields (loading, progress, back/forward)
 * reset, so a save pipeline only sees changes that are worth writing.
 */
class MappedPairCollector(
    private val downstream: FlowCollector<Pair<List<BrowserTab>, String?>>,
) : FlowCollector<Pair<List<BrowserTab>, String?>> {
    override suspend fun emit(value: Pair<List<BrowserTab>, String?>) {
        downstream.emit(
            value.first.map { it.copy(isLoading = false, progress = 0, canGoBack = false, canGoForward = false) } to value.second
        )
    }
}
