/*
 * Parses each incoming string with BrowserViewModel's companion parseHistory and emits the
 * resulting list downstream, one list per string.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.HistoryEntry
import kotlinx.coroutines.flow.FlowCollector

class HistoryParseCollector(private val collector: FlowCollector<List<HistoryEntry>>) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val parsedJson = BrowserViewModel.parseHistory(value)
        collector.emit(parsedJson)
    }
}
