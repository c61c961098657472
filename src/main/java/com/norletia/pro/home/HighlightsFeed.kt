package com.norletia.pro.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HighlightsFeed — access point for the Home Highlights module.
 *
 * fetchTrendingNow() pulls a batch from NewsFeedSession, prefers items with an
 * image (at most a third of them videos) and sorts them newest first.
 *
 * fetchEndlessNews() returns one batch of pageSize items from a new
 * NewsFeedSession. Any failure yields an empty list.
 */
object HighlightsFeed {

    suspend fun fetchTrendingNow(limit: Int = 12, prefs: NewsPrefs = NewsPrefs()): List<HighlightItem> =
        withContext(Dispatchers.IO) {
            // Any exception in the fetch yields an empty list instead of propagating.
            runCatching {
                // Always include "top" in the category set, then keep only
                // items that have an imageUrl.
                val effectivePrefs = prefs.copy(categories = prefs.categories + "top")

                val allItems = NewsFeedSession(effectivePrefs).nextBatch(120)
                val withImages = allItems.filter { !it.imageUrl.isNullOrBlank() }
                // Integer division caps videos at a third, rounded down: limit 12 allows 4 and
                // limit 2 allows none. Text items fill the remaining slots, so fewer videos means
                // more text items.
                val videos = withImages.filter { it.isVideo }.take(limit / 3)
                val textOnly = withImages.filter { !it.isVideo }.take(limit - videos.size)
                val combined = (textOnly + videos).sortedByDescending { it.publishedAt }

                // When no item has an image, fall back to the first limit items, unfiltered.
                combined.ifEmpty { allItems.take(limit) }
            }.getOrDefault(emptyList())
        }

    suspend fun fetchEndlessNews(
        page: Int = 0,
        prefs: NewsPrefs = NewsPrefs(),
        pageSize: Int = 200,
    ): List<HighlightItem> = withContext(Dispatchers.IO) {
        runCatching {
            val session = NewsFeedSession(prefs)
            session.nextBatch(pageSize)
        }.getOrDefault(emptyList())
    }
}
