/*
 * Turns a string flow into a map flow; each collect creates a PrimaryMapParseCollector bound to
 * the given model.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrimaryMapParseFlow(private val upstream: Flow<String>, private val model: BrowserViewModel) : Flow<Map<String, String>> {

    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(PrimaryMapParseCollector(collector, model))
    }
}
