/*
 * Collects the source through an AsListCollector wrapped around the downstream collector, exposing
 * the source as a flow of lists.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowserViewModelFlow15(private val source: Flow<Any?>) : Flow<List<*>> {
    override suspend fun collect(collector: FlowCollector<List<*>>) {
        source.collect(AsListCollector(collector))
    }
}
