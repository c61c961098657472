/*
 * Click callback used by ResearchPanelRunButton. When invoked, it passes its thirteen captured
 * values to runResearchPanel in the same order as ResearchPanelRetryClick and
 * ResearchPanelSearchAction. It keeps no state of its own beyond those references.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

internal class ResearchPanelRunClick(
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
) : Function0<Unit> {
	override fun invoke() {
		// The MutableState objects are passed rather than their current values, so
		// runResearchPanel works on the same state the panel's composables read.
		runResearchPanel(coroutineScope, queryState, runningState, errorState, aiState, aiFactsState, aiNoteState, resultsState, quotesState, factsState, conflictsState, state, checkedAtState)
	}
}
