/*
 * Writes each emitted id into the UI state's searchEngineId, filtered through
 * PlaySafeEngines.safeId.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.PlaySafeEngines
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SafeIdUpdater(private val viewModel: BrowserViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // update reapplies the copy if another writer changed the state first.
        viewModel._state.update { it.copy(searchEngineId = PlaySafeEngines.safeId(value)) }
    }
}
