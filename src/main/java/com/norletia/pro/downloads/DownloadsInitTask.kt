/*
 * Reads the saved queue JSON from preferences, decodes it through NorletiaDownloads, rewrites each
 * entry's status, and merges the result into the shared _items flow. Only then does it set the
 * loaded flag and run the two cleanup passes. Each stage has its own runCatching, so a failure in
 * one never stops the ones after it.
 */
package com.norletia.pro.downloads

import android.content.Context
import com.norletia.pro.data.prefs.AppPreferences
import kotlinx.coroutines.flow.update

/**
 * Startup work for [NorletiaDownloads]: load the persisted queue, pause downloads that were still
 * active, turn empty completed ones into failures, merge them into the list and sweep leftovers.
 */
internal suspend fun runDownloadsInit(ctx: Context) {
    runCatching {
        val prefs = AppPreferences(ctx.applicationContext)
        val j = prefs.getString("downloads_v3", "[]")
        val loaded = NorletiaDownloads.decode(j).map {
            // Nothing transfers after a restart, so active entries become paused and their stale
            // speed is reset to zero.
            if (it.status == DlStatus.RUNNING || it.status == DlStatus.QUEUED) it.copy(speedBps = 0L, status = DlStatus.PAUSED)
            // A "completed" download that turned out to be 0 bytes becomes a retryable failure.
            else if (DlRetry.isEmptyCompleted(it))
                it.copy(totalBytes = -1L, downloadedBytes = 0L, status = DlStatus.FAILED,
                    error = "The server sent an empty file (0 B) — nothing was saved. Open the page again and tap Retry.",
                    contentUri = null)
            else it
        }
        // The current items come first, so distinctBy keeps an in-memory entry over a persisted
        // one with the same id.
        NorletiaDownloads._items.update { cur -> (cur + loaded).distinctBy { it.id } }
    }
    // Mark as loaded even if reading the saved queue failed.
    NorletiaDownloads.loaded = true
    runCatching { NorletiaDownloads.cleanOrphans(ctx.applicationContext) }
    runCatching { NorletiaDownloads.sweepBrokenPartials(ctx.applicationContext) }
}
