package com.norletia.pro.nextgen

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlin.Unit
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the run button slot. It recomposes when runningState changes, because it reads that
 * state for the enabled flag.
 */
internal class ResearchPanelRunButton(
	private val coroutineScope: CoroutineScope,
	private val queryState: MutableState<String>,
	private val runningState: MutableState<Boolean>,
	private val errorState: MutableState<String?>,
	private val aiState: MutableState<String?>,
	private val aiFactsState: MutableState<List<String>>,
	private val aiNoteState: MutableState<String>,
	private val resultsState: MutableState<List<AResult>>,
	private val quotesState: MutableState<List<ResearchEngine.Quote>>,
	private val factsState: MutableState<List<ResearchEngine.Quote>>,
	private val conflictsState: MutableState<List<CompareSources.Conflict>>,
	private val state: BrowserUiState,
	private val checkedAtState: MutableState<Long>
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, i: Int) {
		// Inputs unchanged: keep the previous composition
		if ((i and 0xb) == 2 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			// Trace start and end are both guarded by the same check, so they stay paired.
			if (ComposerKt.isTraceInProgress()) {
				ComposerKt.traceEventStart(-1816544629, i, -1, "com.norletia.pro.nextgen.ResearchPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ResearchPanel.kt:113)")
			}
			// The button is disabled while runningState.value is true, so this button cannot start
			// an overlapping run.
			ButtonKt.TextButton(
				onClick = ResearchPanelRunClick(coroutineScope, queryState, runningState, errorState, aiState, aiFactsState, aiNoteState, resultsState, quotesState, factsState, conflictsState, state, checkedAtState),
				enabled = !runningState.value,
				content = `ComposableSingletons$ResearchPanelKt`.`lambda-3`,
				composer = composer,
				changed = 805306368,
				changed1 = 506
			)
			if (ComposerKt.isTraceInProgress()) {
				ComposerKt.traceEventEnd()
			}
		}
	}
}
