/*
 * Runs Shield.download as a background WorkManager job, succeeding when it returns true and asking
 * WorkManager to retry otherwise.
 */
package com.norletia.pro.shield

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ShieldUpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result =
        if (Shield.download(applicationContext)) Result.success() else Result.retry()
}
