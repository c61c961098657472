package com.norletia.pro.browser

import androidx.lifecycle.viewModelScope
import com.norletia.pro.search.engine.SearchSession
import com.norletia.pro.search.engine.SearchTab
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Search results tabs, paging and filters; the pages come through loadMoreSearch(session).

/** Switches the results tab ([more] is the More entry for [SearchTab.MORE]) and searches it afresh. */
fun BrowserViewModel.setSearchTab(tab: SearchTab, more: String = "") {
    val s = _state.value
    val filters = when (tab) {
        SearchTab.SHORTS -> s.shortsPlatforms
        SearchTab.JOBS -> s.jobFilters
        SearchTab.SHOPPING -> s.shopStoresEnabled
        else -> emptySet()
    }
    val session = SearchSession(
        s.norletiaQuery, tab, s.providerKeys,
        lang = s.languageCode.substringBefore('-').ifBlank { "en" },
        country = s.shopCountry.ifBlank { s.newsRegion },
        filters = filters,
        moreEntry = more.takeIf { tab == SearchTab.MORE && it.isNotBlank() },
    )
    searchSession = session
    _state.update {
        it.copy(searchTab = tab, searchMore = more, searchResults = emptyList(), searchPageStarts = emptyList(),
            searchLoading = false, searchExhausted = false, searchError = "", searchStatus = emptyList(),
            searchIntentLabel = session.intent.primary.label)
    }
    if (s.norletiaQuery.isNotBlank()) loadMoreSearch()
}

/** The next page of the current results, unless one is loading or every source ran dry. */
fun BrowserViewModel.loadMoreSearch() {
    val session = searchSession ?: return
    val s = _state.value
    if (s.searchLoading || s.searchExhausted) return
    _state.update { it.copy(searchLoading = true) }
    viewModelScope.launch { loadMoreSearch(session) }
}

/** The results screen is shown: a query without its session gets one, an empty session its first page. */
fun BrowserViewModel.onResultsVisible() {
    val s = _state.value
    if (s.norletiaQuery.isBlank()) return
    if (searchSession?.query != s.norletiaQuery) setSearchTab(s.searchTab, s.searchMore)
    else if (s.searchResults.isEmpty()) loadMoreSearch()
}

/** The Shorts platforms searched; the Shorts tab searches again with them. */
fun BrowserViewModel.setShortsPlatforms(platforms: Set<String>) {
    _state.update { it.copy(shortsPlatforms = platforms) }
    if (_state.value.searchTab == SearchTab.SHORTS) setSearchTab(SearchTab.SHORTS)
}

/** The job filter codes (JobFilters.encode); the Jobs tab searches again with them. */
fun BrowserViewModel.setJobFilters(filters: Set<String>) {
    _state.update { it.copy(jobFilters = filters) }
    if (_state.value.searchTab == SearchTab.JOBS) setSearchTab(SearchTab.JOBS)
}
