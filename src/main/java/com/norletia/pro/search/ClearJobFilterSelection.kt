package com.norletia.pro.search

import androidx.compose.runtime.MutableState

/** Wipes the draft selection; the view model only sees it on apply. */
internal class ClearJobFilterSelection(private val selected: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // Assigns a new empty set so state observers see the change.
        selected.value = emptySet()
    }
}
