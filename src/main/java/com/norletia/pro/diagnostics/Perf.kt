package com.norletia.pro.diagnostics

import android.os.Looper
import android.util.Log

/**
 * Lightweight performance instrumentation. Goal: spot main-thread stalls without bundling
 * a heavy profiler. `adb logcat -s NorletiaPerf` shows measured work that exceeded its budget.
 */
object Perf {
    const val TAG = "NorletiaPerf"

    fun isMain(): Boolean = try {
        // Any failure reports "not main", so logging never throws from here.
        Looper.getMainLooper()?.thread === Thread.currentThread()
    } catch (_: Throwable) { false }

    /** Emit one perf line to logcat under [TAG]. */
    fun log(msg: String) {
        try { Log.i(TAG, msg) } catch (_: Throwable) {}
    }

    /** Run [block], reporting it if it took ≥ [warnMs] (or always when forced). */
    inline fun <T> time(tag: String, warnMs: Long = 16, always: Boolean = false, block: () -> T): T {
        val t0 = System.nanoTime()
        return try {
            block()
        } finally {
            // Integer division truncates: 16.9 ms counts as 16 and misses the default 16 ms
            // budget. Because this runs in finally, a block that throws is still timed.
            val ms = (System.nanoTime() - t0) / 1_000_000
            if (always || ms >= warnMs) report(tag, ms)
        }
    }

    /** Throttled: never spam — at most once per tag per 2 s. */
    private val lastLog = java.util.concurrent.ConcurrentHashMap<String, Long>()
    fun report(tag: String, ms: Long) {
        val now = System.currentTimeMillis()
        val last = lastLog[tag] ?: 0L
        // A tag's first report always passes (last defaults to 0). Reports at 1,000 and 2,500 ms:
        // the second is dropped.
        if (now - last < 2_000) return
        lastLog[tag] = now
        log("$tag took $ms ms${if (isMain()) " on MAIN thread" else ""}")
    }
}
