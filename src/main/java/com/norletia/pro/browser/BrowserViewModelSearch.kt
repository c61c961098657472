package com.norletia.pro.browser

import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.InterestModel
import com.norletia.pro.search.engine.SearchSession
import java.util.WeakHashMap
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Search results screen members of the view model, kept per view model like the news session.
private val searchSessions = WeakHashMap<BrowserViewModel, SearchSession>()

/** The live results session; a new one starts with every query, tab or filter change. */
internal var BrowserViewModel.searchSession: SearchSession?
    get() = searchSessions[this]
    set(v) { if (v == null) searchSessions.remove(this) else searchSessions[this] = v }

/** Opens a short in the active tab. */
fun BrowserViewModel.openShortResult(r: AResult) {
    _state.update { it.copy(showNorletiaResults = false) }
    navigateTo(r.url)
}

/** Like / save / skip on a short: teaches the interest model and marks the short. */
fun BrowserViewModel.recordShortSignal(r: AResult, signal: InterestModel.Signal) {
    interestModel.record("${r.title} ${r.snippet}", signal)
    _state.update {
        it.copy(
            likedShorts = if (signal == InterestModel.Signal.LIKE) it.likedShorts + r.url else it.likedShorts,
            savedShorts = if (signal == InterestModel.Signal.SAVE) it.savedShorts + r.url else it.savedShorts,
            interestSummary = interestSummaryOf(interestModel),
        )
    }
    viewModelScope.launch(Dispatchers.IO) {
        prefs.putString(com.norletia.pro.data.prefs.AppPreferences.K.INTERESTS, interestModel.toJson())
    }
}

fun BrowserViewModel.openJobFilters(open: Boolean) = _state.update { it.copy(jobFiltersOpen = open) }

private fun interestSummaryOf(m: InterestModel): List<Pair<String, Double>> =
    m.snapshot.entries.sortedByDescending { it.value }.map { it.key to it.value }
