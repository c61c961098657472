/*
 * Lazy-list item composable that builds a ResearchPanelSummaryCard from the three AI states and
 * shows it inside a ResearchCard titled "Quoted summary".
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ResearchPanelSummaryItem(
	private val aiState: MutableState<String?>,
	private val aiFactsState: MutableState<List<String>>,
	private val aiNoteState: MutableState<String>
) {
	@Composable
	operator fun invoke(item: LazyItemScope) {
		val card = ResearchPanelSummaryCard(aiState, aiFactsState, aiNoteState)
		ResearchCard("Quoted summary") { card(this) }
	}
}
