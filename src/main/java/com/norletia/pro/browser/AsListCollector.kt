package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

/** Passes each combined value on as a list (an array or list as its items, anything else alone). */
class AsListCollector(private val downstream: FlowCollector<List<*>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(
            when (value) {
                is List<*> -> value
                is Array<*> -> value.toList()
                else -> listOf(value)
            }
        )
    }
}
