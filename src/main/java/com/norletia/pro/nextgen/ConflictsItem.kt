/*
 * Renders a card listing each attribute on which sources disagree. It reads the conflict list from
 * shared mutable state, so the card recomposes when that list is replaced.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.norletia.pro.search.engine.CompareSources

internal class ConflictsItem(
    private val conflictsState: MutableState<List<CompareSources.Conflict>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ResearchCard("⚖ Information differs between sources") {
            // Each conflict becomes one bullet line whose claims are joined with " vs ", e.g.
            // "price: 10 (A) vs 12 (B)".
            conflictsState.value.forEach { c ->
                Text("• ${c.attribute}: " +
                    c.claims.joinToString(" vs ") { "${it.display} (${it.source})" },
                    color = PanelInk, fontSize = 12.sp)
            }
        }
    }
}
