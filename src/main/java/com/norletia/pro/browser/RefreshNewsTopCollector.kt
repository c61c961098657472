/*
 * Fetches fresh news highlights on the IO dispatcher and merges them into the browser's UI state.
 * Inside one state update, the new items are deduped against current highlights, filtered by safe
 * mode on title and url, and prepended to the endless news list, and newsAt is stamped.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HomeRefresh
import com.norletia.pro.home.NewsPrefs
import com.norletia.pro.home.RecentHighlights
import com.norletia.pro.privacy.SafeGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class RefreshNewsTopCollector(
    private val model: BrowserViewModel,
    private val prefs: NewsPrefs,
) {
    suspend operator fun invoke() {
        val fresh = withContext(Dispatchers.IO) {
            FreshNewsLoader(prefs)()
        }
        // An empty result, which also covers a failed fetch, leaves the state and newsAt
        // unchanged.
        if (fresh.isEmpty()) return
        // update may rerun this lambda if the state changes at the same time, so the merge is
        // always recomputed from the latest state.
        model._state.update { st ->
            val base = RecentHighlights.dedupe(fresh, st.highlights)
            val filtered = SafeGuard.filterEntries(
                st.safeMode,
                base,
                RefreshCleanFirst,
                RefreshCleanSecond,
            )
            val merged = HomeRefresh.prependFresh(filtered, st.endlessNews)
            st.copy(endlessNews = merged, newsAt = System.currentTimeMillis())
        }
    }
}
