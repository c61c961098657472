package com.norletia.pro.browser

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Tells Containers about each change of the active tab id, ignoring any failure.
internal class ActiveTabObserver(private val prevActive: Ref.ObjectRef<String>) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Swallowing failures keeps the collection running and still lets prevActive advance.
        try { Containers.onActiveChanged(prevActive.element, value) }
        catch (_: Throwable) {}
        prevActive.element = value
    }
}
