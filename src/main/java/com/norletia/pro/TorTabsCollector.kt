/*
 * Maps each browser state to whether any tab is Tor and forwards that; a state with no tabs gives
 * false.
 */
package com.norletia.pro

import com.norletia.pro.browser.BrowserUiState

import kotlinx.coroutines.flow.FlowCollector

internal class TorTabsCollector(private val out: FlowCollector<Boolean>) : FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) = out.emit(value.tabs.any { it.isTor })
}
