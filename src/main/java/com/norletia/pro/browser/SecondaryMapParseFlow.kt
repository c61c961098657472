/*
 * Turns a string flow into a map flow; every collect opens a new upstream collection through a
 * SecondaryMapParseCollector tied to the model.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SecondaryMapParseFlow(private val upstream: Flow<String>, private val model: BrowserViewModel) : Flow<Map<String, String>> {

    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(SecondaryMapParseCollector(collector, model))
    }
}
