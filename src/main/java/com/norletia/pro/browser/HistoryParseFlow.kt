/*
 * Exposes a string flow as a flow of history lists; each collect starts a fresh upstream
 * collection through a new HistoryParseCollector.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.HistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryParseFlow(private val upstream: Flow<String>) : Flow<List<HistoryEntry>> {

    override suspend fun collect(collector: FlowCollector<List<HistoryEntry>>) {
        upstream.collect(HistoryParseCollector(collector))
    }
}
