package com.norletia.pro.place

import android.content.Context
import java.io.File
import java.net.URLEncoder

// Shared transport + cache engine for every Place Details source. All
// requests go through the fetcher hook. Cached: 30-min mem+disk TTL. Stale
// serve: a failed fetch falls back to the disk copy up to 7 days old
// (flagged stale).
object PlaceNet {
    const val UA = "NXTBrowser/3.7.6 (Android; place details; com.norletia.pro; contact: browser-app.example)"
    const val TTL_MS = 30 * 60_000L
    const val STALE_MS = 7 * 86_400_000L
    const val TIMEOUT_MS = 12_000
    data class Got(val body: String?, val stale: Boolean)

    /** Fetch hook. null fetcher ⇒ no network (offline) — stale-serve. */
    @Volatile var fetcher: ((url: String, post: String?) -> String?)? = ::fetch

    /** GET, or a form POST when [post] is given, with [UA] and [TIMEOUT_MS]; null on failure or a non-2xx answer. */
    private fun fetch(url: String, post: String?): String? {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        return try {
            c.connectTimeout = TIMEOUT_MS; c.readTimeout = TIMEOUT_MS
            c.setRequestProperty("User-Agent", UA)
            if (post != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(post.toByteArray(Charsets.UTF_8)) }
            }
            if (c.responseCode in 200..299) c.inputStream.bufferedReader().use { it.readText() } else null
        } catch (_: Throwable) { null } finally { c.disconnect() }
    }

    /**
     * Access-order LRU: reads refresh recency, and once there are more than 64 entries the least
     * recently used is dropped.
     */
    private val mem = object : LinkedHashMap<String, Pair<Long, String>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, String>>?): Boolean = size > 64
    }

    fun http(url: String, post: String? = null, headers: Map<String, String>? = null): String? =
        fetcher?.invoke(url, post)

    fun cached(ctx: Context?, key: String, url: String, post: String? = null,
               now: Long = System.currentTimeMillis(),
               headers: Map<String, String>? = null,
               allowStale: Boolean = true): Got {
        synchronized(mem) { mem[key]?.let { (t, v) -> if (now - t < TTL_MS) return Got(v, false) } }
        // Characters outside [A-Za-z0-9._-] become '_' and names are capped at 120 chars, so
        // distinct keys may share a file.
        val f = ctx?.let { File(File(it.cacheDir, "place"), key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)) }
        try { if (f != null && f.exists() && now - f.lastModified() < TTL_MS) return Got(f.readText(), false) } catch (_: Throwable) {}
        val fresh = http(url, post, headers)
        if (fresh != null) {
            synchronized(mem) { mem[key] = now to fresh }
            try { f?.parentFile?.mkdirs(); f?.writeText(fresh) } catch (_: Throwable) {}
            return Got(fresh, false)
        }
        // With allowStale false, a failed fetch returns null even if a disk copy exists.
        if (!allowStale) return Got(null, false)
        return try {
            // Age is measured from the file's mtime, set at the last successful fetch, so a
            // 3-day-old copy is returned flagged stale.
            if (f != null && f.exists() && now - f.lastModified() < STALE_MS) Got(f.readText(), true)
            else Got(null, false)
        } catch (_: Throwable) { Got(null, false) }
    }

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
