/*
 * Asks a fresh NewsFeedSession for a batch of 60 highlight items.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightItem
import com.norletia.pro.home.NewsFeedSession
import com.norletia.pro.home.NewsPrefs

internal class FreshNewsLoader(
    private val prefs: NewsPrefs,
) {
    /**
     * Any exception from creating the session or fetching the batch is swallowed and yields an
     * empty list.
     */
    operator fun invoke(): List<HighlightItem> = runCatching {
        NewsFeedSession(prefs).nextBatch(60)
    }.getOrDefault(emptyList())
}
