/*
 * Background WorkManager job that checks all tracked prices and notifies about changes. Any
 * exception makes WorkManager retry the work later.
 */
package com.norletia.pro.shop

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PriceCheckWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = runCatching {
        val result = PriceTracker.checkAll(applicationContext)
        PriceTracker.notifyChanges(applicationContext, result)
        Result.success()
    }.getOrElse { Result.retry() }
}
