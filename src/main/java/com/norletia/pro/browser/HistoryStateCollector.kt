/*
 * Stores each emitted history list in the model's shared state; update's compare-and-set loop
 * keeps concurrent changes to other fields.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.HistoryEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HistoryStateCollector(private val model: BrowserViewModel) : FlowCollector<List<HistoryEntry>> {

    override suspend fun emit(value: List<HistoryEntry>) {
        model._state.update { s: BrowserUiState -> s.copy(history = value) }
    }
}
