/*
 * Renders a card of quoted key facts from shared mutable state, one bullet per entry, each tagged
 * with its source.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class KeyFactsItem(
    private val factsState: MutableState<List<ResearchEngine.Quote>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ResearchCard("Key facts found in sources (quoted)") {
            factsState.value.forEach {
                // Long facts are cut at three lines with an ellipsis, so a single long quote
                // cannot crowd the card.
                Text("• ${it.text}  [${it.source}]", color = PanelInk,
                    fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
