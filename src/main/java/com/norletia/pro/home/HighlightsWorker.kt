/*
 * Refreshes the saved trending highlight: it fetches up to 12 trending items, joins the first
 * three titles with the top title into one line, and stores that with the topic and theme from
 * TrendingFeed.nextEvent().
 */
package com.norletia.pro.home

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norletia.pro.data.prefs.AppPreferences

/**
 * HighlightsWorker — WorkManager worker that refreshes the trending highlight
 * stored in AppPreferences. Any failure asks WorkManager to retry.
 */
class HighlightsWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val feed = HighlightsFeed.fetchTrendingNow(limit = 12)
            val prefs = AppPreferences(applicationContext)
            val topFeed = feed.firstOrNull()
            // An empty feed still succeeds and saves this fallback title, since fetchTrendingNow
            // returns an empty list instead of throwing.
            val title = topFeed?.title ?: "Highlights refreshed"
            // Titles are cut to 40 characters; with no items this is empty, so the stored text
            // becomes " | Highlights refreshed".
            val cards = feed.take(3).joinToString(" · ") { it.title.take(40) }
            val trendEvent = TrendingFeed.nextEvent()
            prefs.setTrending(
                trendEvent.topic,
                "$cards | $title",
                trendEvent.themeId,
            )
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
