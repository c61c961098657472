/*
 * Exposes a string flow as a flow of sets: collecting it parses each string with the view model's
 * parseStringSet before passing it downstream.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowserViewModelFlow18(
    private val source: Flow<String>,
    private val viewModel: BrowserViewModel
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(StringSetParseCollector(collector, viewModel))
    }
}
