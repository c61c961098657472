/*
 * Projects each UI state emission onto its tab list, with no filtering or deduplication.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps BrowserUiState to List<BrowserTab>. */
internal class TabsMapFlow(private val source: Flow<BrowserUiState>) : Flow<List<BrowserTab>> {
    override suspend fun collect(collector: FlowCollector<List<BrowserTab>>) {
        // Each upstream state yields one emission, so unchanged tabs are emitted again.
        source.collect { state ->
            collector.emit(state.tabs)
        }
    }
}
