/*
 * Each collect call collects src through TorTabsCollector, so every browser state emitted upstream
 * produces one Boolean downstream.
 */
package com.norletia.pro

import com.norletia.pro.browser.BrowserUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TorTabsFlow(private val src: Flow<BrowserUiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        src.collect(TorTabsCollector(collector))
    }
}
