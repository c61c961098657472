package com.norletia.pro.ui.components

import java.net.URI
import java.net.URLDecoder

/**
 * A search-results URL already encodes the query — we read it straight out of the
 * address bar and turn it into tappable word chips, so “what was that search?” is
 * answerable with one glance.
 */
object SearchChips {

    /** Query-bearing parameters across common search engines and sites. */
    private val PARAMS = listOf(
        "q", "query", "search_query", "p", "text", "wd", "word", "k",
        "keyword", "keywords", "searchTerm", "search", "term", "s",
    )

    private val HOSTS = listOf(
        "google.", "bing.", "duckduckgo.", "yahoo.", "yandex.", "baidu.", "ecosia.",
        "brave.", "startpage.", "qwant.", "naver.", "youtube.", "amazon.", "flipkart.",
        "wikipedia.", "ask.", "aol.", "search.", "you.com", "perplexity.",
    )

    /**
     * The decoded search query carried by [url], or null when it isn’t clearly a
     * search page. Never throws on arbitrary input; nothing leaves the device.
     */
    fun queryOf(url: String?): String? {
        if (url.isNullOrBlank() || !url.startsWith("http", ignoreCase = true)) return null
        // URI rejects raw spaces, so pasted URLs containing them are escaped first; any other
        // parse failure returns null instead of throwing.
        val uri = runCatching { URI(url.trim().replace(" ", "%20")) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val path = (uri.rawPath ?: "").lowercase()
        // On duplicate keys Map.plus keeps the right-hand value, so a fragment parameter overrides
        // the same query parameter.
        val merged = parse(uri.rawQuery) + parse(uri.rawFragment)

        val searchy =
            HOSTS.any { host.contains(it) } || path.contains("search") ||
                path == "/s" || path.contains("results")
        // PARAMS order is the priority: the first non-blank match wins.
        for (key in PARAMS) {
            // Exact key first, then its lowercase form, so "searchTerm" also matches "searchterm".
            val raw = merged[key] ?: merged[key.lowercase()] ?: continue
            // Short or generic parameter names only count on pages that look like searches.
            if (key in setOf("s", "p", "k", "search", "term", "text") && !searchy) continue
            val q = raw.trim().replace(Regex("\\s+"), " ")
            // Blank values fall through to the next parameter; a hit is capped at 300 characters.
            if (q.isNotEmpty()) return q.take(300)
        }
        return null
    }

    private fun parse(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in raw.split('&')) {
            val eq = pair.indexOf('=')
            // Skips pairs with no '=' or an empty name, such as "flag" or "=x".
            if (eq <= 0) continue
            val k = pair.substring(0, eq)
            // URLDecoder turns '+' into a space and throws on malformed percent escapes; the raw
            // text is kept then.
            val v = runCatching { URLDecoder.decode(pair.substring(eq + 1), "UTF-8") }
                .getOrElse { pair.substring(eq + 1) }
            // A repeated key keeps its first value.
            if (k !in out) out[k] = v
        }
        return out
    }

    /** Words → one-tap chips (capped at 24). */
    fun words(q: String): List<String> =
        q.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(24)

    /** Edit-and-refine: replace the word at [index] with [with], return the new query. */
    fun replace(words: List<String>, index: Int, with: String): String =
        words.mapIndexedNotNull { i, w -> if (i == index) with.trim().ifEmpty { null } else w }
            .joinToString(" ")
}
