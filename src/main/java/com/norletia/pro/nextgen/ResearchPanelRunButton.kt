/*
 * Composable "Compare sources" button that starts a research run. It builds a
 * ResearchPanelRunClick from the thirteen values it holds and uses it as the click handler.
 * Because it reads runningState.value, Compose recomposes the button whenever that flag flips.
 */
package com.norletia.pro.nextgen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlinx.coroutines.CoroutineScope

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
) {
	@Composable
	operator fun invoke() {
		// A new ResearchPanelRunClick is built on each recomposition. It captures the state
		// objects themselves, so it always acts on the live values.
		TextButton(
			onClick = ResearchPanelRunClick(coroutineScope, queryState, runningState, errorState, aiState, aiFactsState, aiNoteState, resultsState, quotesState, factsState, conflictsState, state, checkedAtState),
			enabled = !runningState.value,
		) { Text("Compare sources") }
	}
}
