/*
 * Background job that prepares Live-TV prefs, loads the cached channel index and passes it to
 * LiveCheck.refresh with a limit taken from the channel count.
 */
package com.norletia.pro.livetv

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlin.ranges.coerceAtLeast

class LiveCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        return try {
            // Ensure prefs are initialized
            LiveTv.initPrefs(applicationContext)
            // Ensure index loaded/cached
            try { LiveTv.load(applicationContext) } catch (_: Throwable) {}
            // No cached index ends the job as a success, so WorkManager does not retry.
            val index = LiveTv.cached(applicationContext) ?: return Result.success()
            // The limit never drops below 1500: 200 channels gives 1500, 3000 gives 3000.
            val max = (index.channels.size).coerceAtLeast(1500)
            // Run a full refresh in background
            LiveCheck.refresh(applicationContext, index, max)
            Result.success()
        } catch (e: Throwable) {
            // Any failure, including one from refresh, asks WorkManager to rerun the job later.
            Result.retry()
        }
    }
}
