/*
 * Stores each emitted map as the passwords field of the model's state, copying so other fields
 * stay untouched.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PrimaryMapStateCollector(private val model: BrowserViewModel) : FlowCollector<Map<String,String>> {


    override suspend fun emit(value: Map<String,String>) {
        model._state.update { s -> s.copy(passwords = value) }
    }
}
