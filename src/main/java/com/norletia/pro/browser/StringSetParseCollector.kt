/*
 * Bridges a string flow to a set flow: each string is parsed by the view model, and the resulting
 * set is emitted downstream in arrival order.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

class StringSetParseCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val set = viewModel.parseStringSet(value)
        downstream.emit(set)
    }
}
