package com.norletia.pro.browser

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Remembers the video position per tab so playback can resume after the page is
 * reloaded. Positions of private tabs are kept in memory only and never saved.
 */
object PlaybackResume {

    /** Positions under this many seconds are not recorded. */
    private const val MIN_SEC = 5

    /** Upper bound for a decoded position. */
    private const val MAX_SEC = 360_000

    /** Current video time in whole seconds while playing, else -1. */
    const val READ_JS =
        "(function(){var v=document.querySelector('video');" +
            "return (v&&!v.paused&&v.currentTime>0)?Math.floor(v.currentTime):-1})()"

    /** 'wait' until the video has a duration, then seeks to [sec] unless already near it. */
    fun seekJs(sec: Int): String =
        "(function(){var v=document.querySelector('video');" +
            "if(!v||!(v.duration>0))return 'wait';" +
            "if(v.currentTime<${sec}-5)v.currentTime=$sec;return 'ok'})()"

    /** tabId → position (sec). */
    private val pos = ConcurrentHashMap<String, Int>()
    /**
     * These are tabs whose latest record was private. encodeNormal skips them, so they never reach
     * disk.
     */
    private val privateIds = ConcurrentHashMap.newKeySet<String>()

    /** Positions loaded from disk, waiting to be applied to their tabs. */
    val pending = ConcurrentHashMap<String, Int>()

    /**
     * This caps the keys encoded and decoded. encodeNormal keeps the first 100 in map iteration
     * order, which is unspecified.
     */
    private const val MAX = 100            // per-map cardinality bound

    fun record(tabId: String, sec: Int, isPrivate: Boolean) {
        // A position under 5 s is ignored, and any earlier position for the tab is kept.
        if (sec < MIN_SEC) return
        pos[tabId] = sec
        // Privacy follows the latest record, so a tab recorded as normal again becomes saveable.
        if (isPrivate) privateIds.add(tabId) else privateIds.remove(tabId)
    }

    fun of(tabId: String): Int? = pos[tabId]

    fun forget(tabId: String) { pos.remove(tabId); privateIds.remove(tabId); pending.remove(tabId) }

    /** Only live, non-private tabs are encoded. */
    fun encodeNormal(liveIds: Set<String>): String {
        val o = JSONObject()
        pos.entries.asSequence()
            .filter { it.key in liveIds && it.key !in privateIds }
            .take(MAX)
            .forEach { o.put(it.key, it.value) }
        return o.toString()
    }

    /** Corrupt/garbage → empty map. At most [MAX] keys; out-of-range positions dropped. */
    fun decode(json: String): Map<String, Int> = try {
        val o = JSONObject(json)
        buildMap {
            for (k in o.keys().asSequence().take(MAX)) {
                // optInt turns a missing or non-numeric value into 0, which the range check drops,
                // as it drops 400000.
                val v = o.optInt(k, 0)
                if (v in MIN_SEC..MAX_SEC) put(k, v)
            }
        }
    } catch (_: Throwable) { emptyMap() }

    private fun file(ctx: Context) = File(ctx.filesDir, "playpos.json")

    fun save(ctx: Context, liveIds: Set<String>) {
        // A failed write is ignored. A truncated file decodes to an empty map on the next load.
        try { file(ctx).writeText(encodeNormal(liveIds)) } catch (_: Throwable) {}
    }

    fun load(ctx: Context) {
        try {
            val f = file(ctx)
            // Files of 100,000 bytes or more are skipped. Loading fills only pending, never pos.
            if (!f.isFile || f.length() >= 100_000) return     // refuse oversized files
            // putAll merges, so keys from an earlier load remain until forget removes them.
            pending.putAll(decode(f.readText()))
        } catch (_: Throwable) {}
    }
}
