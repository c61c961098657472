/*
 * Keyboard-action callback, typed to take a KeyboardActionScope as Compose keyboard actions do. It
 * lets submitting the query field start the same research run as the Compare sources button, using
 * the same thirteen shared values.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlin.Unit
import kotlin.jvm.functions.Function1

import kotlinx.coroutines.CoroutineScope

internal class ResearchPanelSearchAction(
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
) : Function1<KeyboardActionScope, Unit> {
	override fun invoke(keyboardScope: KeyboardActionScope) {
		// This is the same call as in ResearchPanelRunClick. Unlike the button, this handler does
		// not read runningState, so it is not gated by the enabled flag the button uses.
		runResearchPanel(coroutineScope, queryState, runningState, errorState, aiState, aiFactsState, aiNoteState, resultsState, quotesState, factsState, conflictsState, state, checkedAtState)
	}
}
