/*
 * Fetches the next search page on the IO dispatcher and drops it if a newer search has replaced
 * this session. Shorts and videos pages are reranked by the interest model. The page is appended
 * to the results, and its start index is recorded. Provider statuses are sorted for display.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.engine.SearchSession
import com.norletia.pro.search.engine.SearchTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun BrowserViewModel.loadMoreSearch(session: SearchSession) {
    val page = withContext(Dispatchers.IO) {
        try {
            session.nextPage()
        } catch (e: Throwable) {
            CrashLog.record(getApplication(), "search", e)
            // After logging, the failure is handled as an empty page, so the search is marked
            // exhausted below.
            emptyList()
        }
    }
    // Stale generation (a newer search replaced us) -> ignore results.
    if (session !== searchSession) return

    val delivered = if ((session.tab == SearchTab.SHORTS || session.tab == SearchTab.VIDEOS) && page.isNotEmpty()) {
        try {
            // If reranking throws, the page keeps the order it was fetched in.
            interestModel.rerank(page)
        } catch (_: Throwable) {
            page
        }
    } else {
        page
    }
    _state.update { s ->
        val newResults = s.searchResults + delivered
        val newStarts = if (delivered.isNotEmpty()) {
            // A new page starts at the old result count: 20 existing results plus 10 new records
            // start index 20. Empty pages add no start.
            s.searchPageStarts + s.searchResults.size
        } else {
            s.searchPageStarts
        }
        s.copy(
            searchResults = newResults,
            searchPageStarts = newStarts,
            searchLoading = false,
            searchExhausted = delivered.isEmpty() || session.exhausted,
            searchStatus = session.status.values.sortedWith(
                compareBy({
                    // Providers with state ok sort first, failed next and all other states last,
                    // with ties ordered by name.
                    when (it.state) {
                        "ok" -> 0
                        "failed" -> 1
                        else -> 2
                    }
                }, { it.name })
            ),
            searchError = when {
                delivered.isEmpty() && s.searchResults.isEmpty() ->
                    "Search service temporarily unavailable — no source returned results. Check the connection and tap Retry."

                else -> ""
            }
        )
    }
}
