/*
 * Loads the next shopping results page off the main thread and merges it into the view model
 * state, unless a newer search has replaced the session.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderStatus
import com.norletia.pro.search.engine.SearchSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.collections.emptyList
import kotlin.comparisons.compareBy

/** Fetch the next page in a worker and append past a stale-search guard. */
internal suspend fun loadMoreShop(session: SearchSession, model: BrowserViewModel) {
    // If fetching the page fails, the error is logged and the result is treated as an empty page,
    // which marks the feed exhausted.
    val more = withContext(Dispatchers.IO) { try { session.nextPage() } catch (t: Throwable) { CrashLog.record(model.getApplication(), "shop", t); emptyList<AResult>() } }
    if (session !== model.shopSession) return // a newer search replaced this session; drop the stale page
    // All results, old and new, are sorted again with the current store sort, so new items can
    // land among earlier ones.
    model._state.update { st -> val merged = model.sortShopResults(st.shopResults + more, st.shopStoreSort)
        // An empty page keeps the previous check time, and shopHasMore needs both a page with
        // results and a session that is not exhausted.
        st.copy(shopResults = merged,
            shopStatus = session.status.values.sortedWith(compareBy(loadMoreShopStatusOrder, loadMoreShopStatusName)),
            shopCheckedAt = if (more.isNotEmpty()) System.currentTimeMillis() else st.shopCheckedAt,
            shopFeedPage = st.shopFeedPage + 1,
            shopExhausted = more.isEmpty() || session.exhausted, shopHasMore = more.isNotEmpty() && !session.exhausted, shopLoadingMore = false,
            shopError = if (merged.isEmpty()) "Information unavailable \u2014 no shopping source returned results." else null) } }
