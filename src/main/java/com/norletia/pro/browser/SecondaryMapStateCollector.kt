/*
 * Stores each emitted map as the formData field of the model's state, copying so other fields keep
 * their values.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SecondaryMapStateCollector(private val model: BrowserViewModel) : FlowCollector<Map<String,String>> {

    override suspend fun emit(value: Map<String,String>) {
        model._state.update { s -> s.copy(formData = value) }
    }
}
