/*
 * Performs GET requests for the providers and returns the response body text or null. A cached
 * body for the same URL that is still fresh is returned first. Otherwise an optional minimum
 * spacing per host is enforced, redirects are followed by hand, and a gzip body is decoded before
 * the result is cached for five minutes.
 */
package com.norletia.pro.search.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

/**
 * Shared HTTP helper for the search providers (Accept-Encoding: gzip), with a
 * short in-memory TTL cache and a per-host last-hit clock for rate limiting.
 */
object SHttp {
    const val UA =
        "Mozilla/5.0 (Linux; Android 14) NorletiaPro/3.0 (+https://aggregator.example; search aggregator)"

    /**
     * Form-style encoding, so spaces become + and reserved characters are percent-escaped.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private data class Cached(val at: Long, val body: String)
    private val cache = ConcurrentHashMap<String, Cached>()
    private val lastHit = ConcurrentHashMap<String, Long>()
    private const val TTL = 5 * 60_000L

    @Throws(ProviderHttpException::class, IOException::class, InterruptedException::class)
    fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Int = 8000,
        minIntervalMs: Long = 0L,
        useCache: Boolean = true
    ): String? {
        if (useCache) cache[url]?.let { if (System.currentTimeMillis() - it.at < TTL) return it.body }
        // A URL whose host cannot be parsed shares the empty-string clock.
        val hostKey = runCatching { URL(url).host }.getOrDefault("")
        if (minIntervalMs > 0) {
            // The lock spans the sleep, so callers to any host queue behind a waiting one. With
            // prev at 1000, minIntervalMs 2000 and now 2500, the thread sleeps 500 ms, and it
            // never sleeps more than 3000.
            synchronized(lastHit) {
                val prev = lastHit[hostKey] ?: 0L
                val wait = prev + minIntervalMs - System.currentTimeMillis()
                if (wait > 0) Thread.sleep(wait.coerceAtMost(3000))
                lastHit[hostKey] = System.currentTimeMillis()
            }
        }
        // Redirects are followed by hand, at most four requests in total;
        // a redirect without Location or one too many yields null.
        var current = url
        var hops = 0
        while (hops < 4) {
            val c = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept-Encoding", "gzip")
                setRequestProperty("Accept", "application/json, application/xml;q=0.9, */*;q=0.5")
                for ((k, v) in headers) setRequestProperty(k, v)
            }
            try {
                val code = c.responseCode
                if (code in 300..399) {
                    val loc = c.getHeaderField("Location") ?: return null
                    // A relative Location is resolved against the URL just requested.
                    current = URL(URL(current), loc).toString(); hops++
                    continue
                }
                // Statuses outside 2xx and 3xx raise ProviderHttpException with the code.
                if (code !in 200..299) throw ProviderHttpException(code)
                val stream = if ("gzip".equals(c.contentEncoding, ignoreCase = true)) {
                    GZIPInputStream(c.inputStream)
                } else {
                    c.inputStream
                }
                val body = stream.bufferedReader().use { it.readText() }
                if (useCache) {
                    // Past 200 entries the whole cache is dropped rather than old entries evicted.
                    // The key stays the requested URL even after redirects.
                    if (cache.size > 200) cache.clear()
                    cache[url] = Cached(System.currentTimeMillis(), body)
                }
                return body
            } finally {
                c.disconnect()
            }
        }
        return null
    }
}
