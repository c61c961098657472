package com.norletia.pro.nextgen

import com.norletia.pro.backend.NorletiaBackend
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult

import kotlin.collections.take

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

// Asks the backend for a summary of the first 20 results; null when the request fails.
internal fun researchSummaryTask(
    q: String,
    state: BrowserUiState,
    res: List<AResult>,
): suspend CoroutineScope.() -> Pair<String, List<String>>? = {
    try {
        // At most 20 results are sent, and fewer are sent as they are. Only Exception is caught,
        // so Errors still propagate.
        NorletiaBackend.researchSummary(q, state.languageCode, res.take(20))
    } catch (e: Exception) {
        null
    }
}
