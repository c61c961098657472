/*
 * Writes each emitted string straight into the UI state's searchEngineId, without the
 * PlaySafeEngines.safeId filtering that SafeIdUpdater applies.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StringStateUpdater(private val viewModel: BrowserViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(searchEngineId = value) }
    }
}
