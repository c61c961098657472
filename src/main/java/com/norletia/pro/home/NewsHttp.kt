/*
 * Fetches a URL's body as text by HTTP GET, following up to four 3xx hops by hand and caching each
 * successful body for ten minutes under the URL first asked for; four redirects in a row yield
 * null.
 */
package com.norletia.pro.home

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Thin HTTP GET for feed endpoints, with a small in-memory TTL cache.
 * Follows redirects manually (up to 4 attempts).
 */
object NewsHttp {
  private const val TTL = 10 * 60_000L
  private data class Cached(val at: Long, val body: String)
  private val cache = ConcurrentHashMap<String, Cached>()

  fun get(url: String): String? {
    val hit = cache[url]
    /**
     * A cached body younger than TTL is returned with no request; stale entries stay in the map
     * until overwritten or cleared.
     */
    if (hit != null && System.currentTimeMillis() - hit.at < TTL) return hit.body
    var current = url
    repeat(4) {
      val conn = URL(current).openConnection() as HttpURLConnection
      conn.connectTimeout = 6000; conn.readTimeout = 8000
      conn.instanceFollowRedirects = false
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) NorletiaPro/3.0 (news reader)")
      conn.setRequestProperty("Accept", "application/rss+xml, application/atom+xml, application/xml, text/xml;q=0.9, */*;q=0.5")
      try {
        val code = conn.responseCode
        if (code in 300..399) {
          val loc = conn.getHeaderField("Location") ?: return null
          current = URL(URL(current), loc).toString()
          return@repeat
        }
        if (code !in 200..299) return null
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        if (cache.size > 300) cache.clear()
        cache[url] = Cached(System.currentTimeMillis(), body)
        return body
      } finally { conn.disconnect() }
    }
    return null
  }
}
