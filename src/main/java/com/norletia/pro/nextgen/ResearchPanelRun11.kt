/*
 * Returns a suspend block for the caller to run in its own coroutine scope. The three steps run in
 * order, and each catches its own failure, so the later steps still run.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlin.collections.emptyList

import kotlinx.coroutines.CoroutineScope

// Fills quotes, key facts and conflicts for the results; a failing step leaves an empty list.
internal fun analyzeSources(
    res: List<AResult>,
    q: String,
    quotesState: MutableState<List<ResearchEngine.Quote>>,
    factsState: MutableState<List<ResearchEngine.Quote>>,
    conflictsState: MutableState<List<CompareSources.Conflict>>,
): suspend CoroutineScope.() -> Unit = {
    quotesState.value = try {
        // Extraction uses both the results and the query, while key facts and conflicts use only
        // the results.
        ResearchEngine.extractive(res, q)
    } catch (e: Throwable) {
        // The empty list also replaces any quotes left from an earlier run.
        emptyList()
    }
    factsState.value = try {
        ResearchEngine.keyFacts(res)
    } catch (e: Throwable) {
        emptyList()
    }
    conflictsState.value = try {
        CompareSources.conflicts(res)
    } catch (e: Throwable) {
        emptyList()
    }
}
