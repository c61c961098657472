/*
 * Adapts a suspend function into a FlowCollector, so each emitted value goes straight to that
 * function.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector

internal class FlowCollectorAdapter<T>(
    private val function: suspend (T) -> Unit,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        function(value)
    }

    /**
     * Equality and hashCode both defer to the wrapped function, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is FlowCollectorAdapter<*> && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
