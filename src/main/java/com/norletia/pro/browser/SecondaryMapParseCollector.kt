/*
 * Each incoming string is turned into a map by the model's parseStringMap and emitted downstream
 * unchanged.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

class SecondaryMapParseCollector(private val collector: FlowCollector<Map<String, String>>, private val model: BrowserViewModel) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        collector.emit(model.parseStringMap(value))
    }
}
