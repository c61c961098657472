package com.norletia.pro.browser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow of the active tab id of every UI state emitted by the source.
class ActiveTabFlow(
    private val source: Flow<BrowserUiState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own collection of source; nothing is shared.
        source.collect(ActiveTabMapper(collector))
    }
}
