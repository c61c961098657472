package com.norletia.pro.premium

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Runs the queued downloads once the scheduled delay elapses, then clears the queue. */
class DlQueueWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        // The list is read before the queue is cleared below, so the posted block works from its
        // own copy.
        val queued = DlQueue.list(applicationContext)
        Handler(Looper.getMainLooper()).post {
            // Each start is wrapped, so one bad URL does not stop the rest.
            queued.forEach { runCatching { DlQueue.startOne(applicationContext, it) } }
        }
        DlQueue.set(applicationContext, emptyList())
        return Result.success()
    }
}
