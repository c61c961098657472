/*
 * Downloads a page with a one-off OkHttp client and turns its HTML into a title and readable text
 * using regular expressions, not an HTML parser. fetch returns null on any failure, while extract
 * always returns a pair that may hold empty strings.
 */
package com.norletia.pro.premium

import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Fetch a page and reduce it to title + readable text (skips script/style/nav and similar blocks). */
object Reader {
    fun fetch(url: String): Pair<String, String>? {
        return try {
            val c = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
            val response = c.newCall(Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36")
                .build()).execute()
            // A missing body is treated as empty HTML, which gives an empty title and an empty
            // body.
            val html = response.body?.string() ?: ""
            response.close()
            extract(html)
        } catch (e: Throwable) { null }
    }

    fun extract(html: String): Pair<String, String> {
        var h = html
        // strip junk blocks
        h = h.replace(Regex("(?is)<(script|style|nav|footer|header|aside|noscript)[^>]*>.*?</\\1>"), " ")
        val title = Regex("(?is)<title[^>]*>(.*?)</title>").find(h)?.groupValues?.get(1)?.let{ txt(it) } ?: ""
        // keep paragraphs / headings / list items
        val body = Regex("(?is)<(p|h[1-3]|li)[^>]*>(.*?)</\\1>").findAll(h)
            .map { txt(it.groupValues[2]) }
            .filter { it.length > 30 }
            .toList().joinToString("\n\n")
        return title to body
    }
    /**
     * &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
     */
    internal fun txt(s: String): String = s.replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;"," ").replace("&quot;","\"").replace("&#39;","'").replace("&lt;","<").replace("&gt;",">").replace("&amp;","&")
        .replace(Regex("\\s+")," ").trim()
}
