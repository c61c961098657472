/*
 * Parses each incoming string into a string map through the model instance's parseStringMap and
 * emits it downstream.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

class PrimaryMapParseCollector(private val collector: FlowCollector<Map<String, String>>, private val model: BrowserViewModel) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        collector.emit(model.parseStringMap(value))
    }
}
