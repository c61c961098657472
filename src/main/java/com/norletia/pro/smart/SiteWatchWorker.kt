package com.norletia.pro.smart

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * WorkManager job running SiteWatch.checkNow; it returns success even if the check throws, so no
 * retry follows.
 */
class SiteWatchWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        try { SiteWatch.checkNow(applicationContext) } catch (_: Throwable) {}
        return Result.success()
    }
}
