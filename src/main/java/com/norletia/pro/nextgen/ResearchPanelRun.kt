package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One research run, shared by the run button, the keyboard search action and retry: clears the
 * cards, searches the topic, then fills quotes, facts and conflicts from the results and, when the
 * backend is set up, its summary. A blank topic or a run already going does nothing.
 */
internal fun runResearchPanel(
    scope: CoroutineScope,
    queryState: MutableState<String>,
    runningState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    aiState: MutableState<String?>,
    aiFactsState: MutableState<List<String>>,
    aiNoteState: MutableState<String>,
    resultsState: MutableState<List<AResult>>,
    quotesState: MutableState<List<ResearchEngine.Quote>>,
    factsState: MutableState<List<ResearchEngine.Quote>>,
    conflictsState: MutableState<List<CompareSources.Conflict>>,
    state: BrowserUiState,
    checkedAtState: MutableState<Long>,
) {
    val q = queryState.value.trim()
    if (q.isBlank() || runningState.value) return
    runningState.value = true; errorState.value = null
    aiState.value = null; aiFactsState.value = emptyList(); aiNoteState.value = ""
    resultsState.value = emptyList(); quotesState.value = emptyList(); factsState.value = emptyList(); conflictsState.value = emptyList()
    scope.launch {
        val res = withContext(Dispatchers.IO) { fetchResearchResults(q, state) }
        checkedAtState.value = System.currentTimeMillis()
        if (res.isEmpty()) {
            errorState.value = if (NetworkMonitor.online.value) FriendlyErrors.SEARCH else FriendlyErrors.OFFLINE
            runningState.value = false
            return@launch
        }
        resultsState.value = res
        withContext(Dispatchers.Default) { analyzeSources(res, q, quotesState, factsState, conflictsState).invoke(this) }
        if (com.norletia.pro.backend.NorletiaBackend.config.configured) {
            val summary = withContext(Dispatchers.IO) { researchSummaryTask(q, state, res).invoke(this) }
            if (summary != null) { aiState.value = summary.first; aiFactsState.value = summary.second }
            else aiNoteState.value = FriendlyErrors.AI
        }
        runningState.value = false
    }
}
