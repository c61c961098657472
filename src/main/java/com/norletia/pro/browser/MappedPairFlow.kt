package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow that wraps [source] and passes each value through
 * [MappedPairCollector] on the way out.
 */
class MappedPairFlow(
    private val source: Flow<Pair<List<BrowserTab>, String?>>,
) : Flow<Pair<List<BrowserTab>, String?>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<BrowserTab>, String?>>) {
        // Each collect call wraps the downstream collector anew, so every collection gets its own
        // MappedPairCollector.
        source.collect(MappedPairCollector(collector))
    }
}
