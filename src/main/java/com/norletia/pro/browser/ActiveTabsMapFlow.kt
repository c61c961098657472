package com.norletia.pro.browser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts [BrowserUiState] to List<Any> (activeTabId, List<[id, url, scrollBucket, isTor]>) for the
 * incognito/torrent tabs. Used by autosave.
 */
internal class ActiveTabsMapFlow(private val source: Flow<BrowserUiState>) : Flow<List<Any>> {
    override suspend fun collect(collector: FlowCollector<List<Any>>) {
        source.collect { state ->
            val activeId = state.activeTabId
            // Only incognito or torrent tabs are included; scrollY is bucketed by 400 (850 → 2),
            // so small scrolls give an equal snapshot.
            val triples = state.tabs.filter { it.isIncognito || it.isTorrent }.map { t ->
                listOf(t.id, t.url, t.scrollY / 400, t.isTor)
            }
            collector.emit(listOf(activeId, triples))
        }
    }
}
