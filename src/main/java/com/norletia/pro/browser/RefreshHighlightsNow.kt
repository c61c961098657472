/*
 * Refreshes home highlights in stages. It marks them loading and fetches up to 12 recent items on
 * the IO dispatcher, falling back to trending when none arrive. It then filters, merges and
 * timestamps the result in one state update. A failed recent fetch counts as empty, and if both
 * sources give nothing the old list stays.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightsFeed
import com.norletia.pro.home.HomeRefresh
import com.norletia.pro.home.RecentHighlights
import com.norletia.pro.privacy.SafeGuard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Obnoví výběr zpráv; pokud je prázdný, použijí se trendy.
 *
 * @param smooth plynulé připojení nových zpráv před stávající
 */
internal suspend fun refreshHighlightsNow(model: BrowserViewModel, smooth: Boolean) {
    model._state.update {
        it.copy(highlightsLoading = true)
    }
    val raw = withContext(Dispatchers.IO) {
        try {
            RecentHighlights.fetch(model.currentNewsPrefs(), model._state.value.endlessNews, 12)
        } catch (_: Throwable) {
            emptyList()
        }
    }
    val fresh = raw.ifEmpty {
        HighlightsFeed.fetchTrendingNow(12, model.currentNewsPrefs())
    }
    model._state.update { st ->
        val safeFresh = SafeGuard.filterEntries(
            st.safeMode,
            RecentHighlights.dedupe(fresh, st.endlessNews),
            { "${it.title} ${it.summary}" },
            { it.url },
        )
        // Smooth mode keeps the current page and merges the new items with the old ones; otherwise
        // the old list is replaced and paging restarts at 0.
        val merged = when {
            smooth && safeFresh.isNotEmpty() -> HomeRefresh.mergeHighlights(
                safeFresh,
                RecentHighlights.dedupe(st.highlights, st.endlessNews),
            )
            safeFresh.isNotEmpty() -> safeFresh
            else -> RecentHighlights.dedupe(st.highlights, st.endlessNews)
        }
        // highlightsAt changes only when filtering leaves at least one new item.
        st.copy(
            highlights = merged,
            highlightPage = if (smooth) st.highlightPage else 0,
            highlightsLoading = false,
            highlightsAt = if (safeFresh.isNotEmpty()) System.currentTimeMillis() else st.highlightsAt,
        )
    }
    // Nekonečné zprávy se začnou načítat, pokud ještě žádné nejsou
    if (model._state.value.endlessNews.isEmpty() && !model._state.value.endlessNewsLoading) {
        // Starts the endless feed only if it is empty and not already loading.
        model.loadMoreNews()
    }
}
