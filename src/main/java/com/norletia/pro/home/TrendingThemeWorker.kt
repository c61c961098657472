/*
 * When theme rotation is enabled, pops the next palette id from a comma-separated shuffle queue
 * kept in preferences and refills the queue when it runs dry. It then stores the matching trending
 * event and that id as the active theme.
 */
package com.norletia.pro.home

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.norletia.pro.data.prefs.AppPreferences
import com.norletia.pro.ui.theme.ThemeRotation
import com.norletia.pro.ui.theme.TrendingPalettes
import kotlinx.coroutines.flow.first

class TrendingThemeWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        if (!ThemeRotation.enabled(applicationContext)) return ListenableWorker.Result.success()
        val prefs = AppPreferences(applicationContext)
        val current = prefs.trendingThemeId.first()
        // Entries are trimmed and blank segments dropped, so a stored "a, b,,c" parses to [a, b,
        // c].
        var queue = prefs.themeShuffleQueue.first()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()
        if (queue.isEmpty()) {
            queue = TrendingPalettes.shuffledQueue(current).toMutableList()
        }
        val next = queue.removeAt(0)
        // Refilled right after the last id is taken, seeded with that id, so the saved queue is
        // never empty; stored "c" yields next = c and a fresh queue from shuffledQueue("c").
        if (queue.isEmpty()) {
            queue = TrendingPalettes.shuffledQueue(next).toMutableList()
        }
        prefs.setThemeShuffleQueue(queue.joinToString(","))
        val event = TrendingFeed.eventForTheme(next)
        prefs.setTrending(event.topic, event.summary, next)
        return ListenableWorker.Result.success()
    }
}
