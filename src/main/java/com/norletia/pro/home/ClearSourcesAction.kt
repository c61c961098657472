package com.norletia.pro.home

import androidx.compose.runtime.MutableState

/**
 * Apply saves an empty sources set as is, with no fallback.
 */
internal class ClearSourcesAction(private val sources: MutableState<Set<String>>) : () -> Unit {
    // An empty set stands for every selectable source.
    override fun invoke() { sources.value = emptySet() }
}
