/*
 * Turns frame-probe replies into Probe snapshots and compares pairs of them to judge stalls,
 * frozen playback, dropped-frame rate and whether to take over. awaitFrame registers a callback
 * under a "tabId#n" key. Later, onFrameProbe (reply) or expireFrame (timeout) removes that key and
 * hands the callback to deliver. The shared pending map and counter are concurrent, so calls may
 * come from any thread.
 */
package com.norletia.pro.media

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// Pure PiP decisions (stall detection, takeover, dropped-frame rate) plus the frame-probe
// request/response bookkeeping.
object PipPolicy {

    const val CHECK_AFTER_MS = 2500L
    const val FRAME_PROBE_TIMEOUT_MS = 800L
    const val MAX_TAKEOVERS = 1
    /**
     * Playback must advance at least 0.4 ms per elapsed ms: over 1000 ms, under 400 ms of progress
     * counts as a stall.
     */
    const val MIN_ADVANCE = 0.4
    const val SETTLE_MS = 6000L
    const val STALLS_TO_TAKE_OVER = 2

    /**
     * Removing a callback before running it means the reply path and the expiry path together call
     * each callback at most once.
     */
    private val pending = ConcurrentHashMap<String, (Probe?) -> Unit>()
    private val seq = AtomicInteger(0)

    // Where probe callbacks are delivered; null delivers synchronously.
    @Volatile var post: ((Runnable) -> Unit)? = { r -> Handler(Looper.getMainLooper()).post(r) }

    data class Probe(
        val posMs: Long,
        val playing: Boolean,
        val dropped: Int,
        val total: Int,
        val height: Int,
        val at: Long,
    )

    // Parses "posSec|playing|dropped|total|height"; null when malformed.
    fun parse(r: String?, at: Long): Probe? = try {
        /**
         * "12.5|1|3|100|720" gives posMs 12500 and playing true; a missing dropped or total field
         * becomes -1, and a missing height becomes 0.
         */
        val parts = (r ?: "").split('|')
        if (parts.size >= 2 && parts[0].isNotBlank()) {
            Probe(
                posMs = (parts[0].toDouble() * 1000).toLong(),
                playing = parts[1] == "1",
                dropped = parts.getOrNull(2)?.toIntOrNull() ?: -1,
                total = parts.getOrNull(3)?.toIntOrNull() ?: -1,
                height = parts.getOrNull(4)?.toIntOrNull() ?: 0,
                at = at,
            )
        } else null
    } catch (e: Throwable) {
        null
    }

    fun webViewFrozen(a: Probe, b: Probe): Boolean {
        if (!(a.playing && b.playing)) return false
        // The floor of 1 keeps zero or reversed timestamps from making the threshold zero or
        // negative.
        val elapsed = (b.at - a.at).coerceAtLeast(1L)
        return b.posMs - a.posMs < elapsed * MIN_ADVANCE
    }

    fun awaitFrame(tabId: String, cb: (Probe?) -> Unit): Int {
        // The mask keeps n non-negative after the counter wraps, so it still matches the number
        // read back in onFrameProbe.
        val n = seq.incrementAndGet() and 0x3fffffff
        pending["$tabId#$n"] = cb
        // Keep the pending map bounded by evicting arbitrary old entries.
        while (pending.size > 32) {
            // An evicted callback is dropped without ever being invoked.
            val key = pending.keys.firstOrNull() ?: break
            if (pending.remove(key) == null) break
        }
        return n
    }

    fun expireFrame(tabId: String, n: Int) {
        pending.remove("$tabId#$n")?.let { cb -> deliver { cb(null) } }
    }

    // Raw probe reply is "<n>#<payload>"; returns true when it matched a pending request.
    fun onFrameProbe(tabId: String, raw: String?, at: Long): Boolean {
        if (raw == null || raw.length > 200) return false
        // A reply without '#' yields an empty prefix, so it fails to parse and is rejected.
        val n = raw.substringBefore('#', "").toIntOrNull() ?: return false
        val cb = pending.remove("$tabId#$n") ?: return false
        val probe = parse(raw.substringAfter('#'), at)
        deliver { cb(probe) }
        return true
    }

    private fun deliver(f: () -> Unit) {
        val p = post
        if (p == null) {
            f()
        } else {
            p(Runnable {
                try {
                    // Exceptions are swallowed only on the posted path; synchronous delivery lets
                    // them propagate to the caller.
                    f()
                } catch (e: Throwable) {
                }
            })
        }
    }

    /**
     * Unlike webViewFrozen, this ignores the playing flags, so paused playback also counts as
     * stalled.
     */
    fun webViewStalled(a: Probe, b: Probe): Boolean {
        val elapsed = (b.at - a.at).coerceAtLeast(1L)
        return b.posMs - a.posMs < elapsed * MIN_ADVANCE
    }

    // Percentage of frames dropped between two probes, or -1 when unknown.
    fun droppedPct(a: Probe, b: Probe): Int {
        val dt = b.total - a.total
        val dd = b.dropped - a.dropped
        // With a at total 100, dropped 2 and b at total 200, dropped 12, the result is 10*100/100
        // = 10.
        return if (a.total >= 0 && b.total >= 0 && dt > 0) (dd * 100 / dt).coerceIn(0, 100) else -1
    }

    fun takeOver(consecutiveStalls: Int, takeoversSoFar: Int, streamAvailable: Boolean): Boolean =
        streamAvailable && consecutiveStalls >= STALLS_TO_TAKE_OVER && takeoversSoFar < MAX_TAKEOVERS
}
