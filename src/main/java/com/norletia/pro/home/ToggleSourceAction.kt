package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ToggleSourceAction(
    private val id: String,
    private val sources: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Empty means "all selectable"; expand it before toggling, collapse it back when all are on,
        // and never leave the selection empty after a toggle.
        val current = sources.value
        val base = if (current.isEmpty()) NewsSources.selectable.map { it.first }.toSet() else current
        val next = flip(base, id)
        // Storing a full selection as empty keeps a single meaning for "all". GOOGLE_NEWS is kept
        // when nothing remains.
        sources.value = if (next.size == NewsSources.selectable.size) emptySet() else next.ifEmpty { setOf(NewsSources.GOOGLE_NEWS) }
    }
}
