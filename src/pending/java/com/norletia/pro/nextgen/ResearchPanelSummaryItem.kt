package com.norletia.pro.nextgen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt

import kotlin.Unit
import kotlin.jvm.functions.Function3

/**
 * List item that hosts the summary card. It passes state holders, so the card body reads them
 * itself.
 */
internal class ResearchPanelSummaryItem(
	private val aiState: MutableState<String?>,
	private val aiFactsState: MutableState<List<String>>,
	private val aiNoteState: MutableState<String>
) : Function3<LazyItemScope, Composer, Int, Unit> {
	override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
		// Inputs unchanged: keep the previous composition
		if ((i and 0x51) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (ComposerKt.isTraceInProgress()) {
				ComposerKt.traceEventStart(-149597892, i, -1, "com.norletia.pro.nextgen.ResearchPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ResearchPanel.kt:122)")
			}
			// composableLambda keeps the card body under a fixed key, so recomposing this item
			// updates the existing lambda instead of creating a new one.
			ResearchCard(
				"Quoted summary",
				ComposableLambdaKt.composableLambda(composer, 1880020723, true, ResearchPanelSummaryCard(aiState, aiFactsState, aiNoteState)),
				composer,
				54
			)
			if (ComposerKt.isTraceInProgress()) {
				ComposerKt.traceEventEnd()
			}
		}
	}
}
