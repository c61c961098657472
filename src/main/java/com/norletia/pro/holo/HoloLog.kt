package com.norletia.pro.holo

import android.os.SystemClock
import com.norletia.pro.media.PipDiag

/**
 * 3D-tap debug log: keeps a short in-memory tail of the last lines and forwards each line to PipDiag.
 */
object HoloLog {

    @Volatile private var lastRejectAt = 0L
    @Volatile private var lastReject = ""
    private val recent = ArrayDeque<String>()

    /**
     * A plain 3D diagnostic line: kept in the tail (at most 40 lines) and passed on to PipDiag.
     */
    fun log(msg: String) {
        val line = "3D: $msg"
        synchronized(recent) { recent.addLast(line); while (recent.size > 40) recent.removeFirst() }
        // A PipDiag failure is swallowed, and the tail entry is already stored.
        runCatching { PipDiag.log(line) }
    }

    /**
     * A tap rejection, deduplicated: the same reason within 2 s of the last one is not logged again.
     */
    fun reject(why: String, host: String, now: Long = SystemClock.uptimeMillis()) {
        // A different reason always logs and restarts the 2 s window, and a repeat after 2 s logs
        // again.
        if (why == lastReject && now - lastRejectAt < 2000L) return
        lastReject = why; lastRejectAt = now
        log("tap not opened ($why) on $host")
    }

    /**
     * Returns a copy, so callers can iterate while logging continues.
     */
    fun lines(): List<String> = synchronized(recent) { recent.toList() }

    fun clear() { synchronized(recent) { recent.clear() }; lastReject = ""; lastRejectAt = 0L }
}
