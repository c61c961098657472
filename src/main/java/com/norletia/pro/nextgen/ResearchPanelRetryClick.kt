/*
 * Retry callback that starts a new research run with the same shared states the first run used. It
 * holds no logic of its own: invoking it passes the coroutine scope, the browser state and every
 * captured MutableState to runResearchPanel. ResearchPanelRunClick and ResearchPanelSearchAction
 * make the same call, so all three entry points drive one run path.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlin.Unit
import kotlin.jvm.functions.Function0

import kotlinx.coroutines.CoroutineScope

internal class ResearchPanelRetryClick(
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
		// The argument order must match runResearchPanel's parameters. errorState and aiState
		// share a type, as do quotesState and factsState, so a swapped pair would still compile.
		runResearchPanel(coroutineScope, queryState, runningState, errorState, aiState, aiFactsState, aiNoteState, resultsState, quotesState, factsState, conflictsState, state, checkedAtState)
	}
}
