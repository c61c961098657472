/*
 * Loads the next endless-news batch of up to 200 items on the IO dispatcher and merges it into
 * state only if the session is still current. New items are deduplicated against highlights and
 * existing news, filtered by safe mode, then appended with the list capped at 400.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightItem
import com.norletia.pro.home.NewsFeedSession
import com.norletia.pro.home.RecentHighlights
import com.norletia.pro.privacy.SafeGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun BrowserViewModel.loadMoreEndlessNews(session: NewsFeedSession) {
    val fetched = withContext(Dispatchers.IO) {
        // A failed fetch counts as an empty batch, so the error text appears only while the feed
        // is still empty.
        runCatching { session.nextBatch(200) }.getOrDefault(emptyList())
    }

    // Generation check — discard if a new session was started
    if (session !== newsSession) return

    _state.update { s ->
        val known = s.highlights + s.endlessNews
        val safe = SafeGuard.filterEntries(
            s.safeMode,
            RecentHighlights.dedupe(fetched, known),
            { h: HighlightItem -> h.title + " " + h.summary },
            { h: HighlightItem -> h.url }
        )
        val addedAny = s.endlessNews.isEmpty() && safe.isNotEmpty()
        s.copy(
            endlessNews = (s.endlessNews + safe).take(400),
            endlessNewsLoading = false,
            endlessNewsPage = s.endlessNewsPage + 1,
            newsExhausted = session.exhausted || s.endlessNews.size + safe.size >= 400,
            newsError = if (fetched.isEmpty() && s.endlessNews.isEmpty())
                "Information unavailable — news feeds could not be reached." else "",
            // Reset newsAt only when this batch yields the first items.
            newsAt = if (addedAny) System.currentTimeMillis() else s.newsAt
        )
    }
}
