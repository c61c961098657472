/*
 * Builds a short topic digest for the browser from web results, either from a parsed AI reply or
 * from a Wikipedia summary plus Google suggestions. `digest` first consults an access-ordered
 * cache, then a shared gap timer, then gathers Bing RSS results and ranks them by host trust
 * before building a `Digest`. The cache and `lastCall` are shared by every caller. The network
 * helpers catch every error and return null or an empty list, so a failed source only thins the
 * digest.
 */
package com.norletia.pro.assist

import android.content.Context
import com.norletia.pro.ai.AiRouter
import com.norletia.pro.ai.AskContext
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.search.engine.BingRssProvider
import com.norletia.pro.settings.Prefs360
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Browse assist: topic digests gated by the `ai_assist` preference (and
 * `ai_assist_incognito` in incognito tabs).
 * Sources: Bing RSS, Wikipedia REST, Google suggest; an AI summary is
 * used only when a user key is present. Digests are ranked, cited,
 * cached and rate-limited.
 */
object BrowseAssist {

    /**
     * `sources` holds (title, url) pairs. `byAi` is true only when the summary came from a parsed
     * AI reply; the fallback path always leaves `facts` empty.
     */
    data class Digest(
        val summary: String,
        val facts: List<String>,
        val related: List<String>,
        val sources: List<Pair<String, String>>, // (title, url)
        val byAi: Boolean,
    )

    /**
     * Outside incognito only `ai_assist` matters; in incognito both preferences must be on.
     */
    fun enabled(ctx: Context, incognito: Boolean): Boolean =
        Prefs360.get(ctx, "ai_assist") &&
            (!incognito || Prefs360.get(ctx, "ai_assist_incognito"))

    // Access-ordered LRU cache holding at most 30 digests.
    private val cache = object : LinkedHashMap<String, Digest>(16, 0.75f, true) {
        /**
         * Runs after each put. Because the map is access-ordered, reads also refresh entries, so
         * the 31st insert drops the least recently used key. The map has no locking of its own,
         * which is why `digest` wraps each access in `synchronized(cache)`.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Digest>) = size > 30
    }

    fun hasUserKey(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean = false

    /** Rate limit: at most one lookup per [MIN_GAP_MS]. */
    const val MIN_GAP_MS = 12_000L

    @Volatile
    private var lastCall = 0L

    /**
     * With `last`=10000, `now`=20000 gives a gap of 10000 < 12000, so it returns false; at
     * `now`=22000 it returns true.
     */
    fun allowed(now: Long, last: Long): Boolean = last == 0L || now - last >= MIN_GAP_MS

    suspend fun digest(
        ctx: Context,
        key: String,
        topicText: String,
        pageText: String?,
        lang: String = "en",
        force: Boolean = false,
    ): Digest? = withContext(Dispatchers.IO) {
        // Unless `force` is set, a cached digest is returned before the rate limit is consulted,
        // so cache hits never consume a lookup slot.
        if (!force) synchronized(cache) { cache[key] }?.let { return@withContext it }
        val now = System.currentTimeMillis()
        // Inside the gap the call returns the cached digest for `key`, or null, even when `force`
        // is set.
        if (!allowed(now, lastCall)) return@withContext synchronized(cache) { cache[key] }
        lastCall = now

        // `lastCall` is stamped before this check, so a blank topic still starts a new gap.
        if (topicText.isBlank()) return@withContext null
        val q = topicText
        // Bing results are reduced to at most five sources, one per domain.
        val ranked = rankSources(webSources(q))
        val aiDigest = if (hasUserKey(ctx)) {
            // Strict JSON format is requested; the reply is parsed
            // defensively with a non-AI fallback below.
            val ai = try {
                // Page text is capped at 5000 characters. Any exception from the call becomes null
                // and leads to the non-AI path.
                AiRouter.ask(
                    ctx,
                    "Reply ONLY with JSON {\"summary\": \"2-3 sentences\", \"facts\": " +
                        "[up to 5 short key facts], \"related\": [up to 5 best related " +
                        "web searches]}. Be factual; if unsure, say so. " +
                        "Topic: $q" +
                        (if (!pageText.isNullOrBlank()) "\n\nPage text:\n${pageText.take(5000)}" else ""),
                    AskContext(title = q),
                    lang,
                )
            } catch (_: Throwable) { null }
            // Only an `Ok` result is parsed; any other result, or an unparseable reply, yields
            // null.
            val parsed = (ai as? GrokClient.Result.Ok)?.let { parseAi(it.text) }
            // An empty `related` list from the model is filled with Google suggestions.
            parsed?.let { (s, f, r) -> Digest(s, f, r.ifEmpty { suggestions(q) }, ranked, true) }
        } else null

        // No AI, or its reply didn't parse — fall back (never show raw
        // model output as a digest).
        val result = aiDigest ?: run {
            // A non-English lookup with no usable extract retries English Wikipedia.
            val wiki = wiki(q, lang) ?: if (lang != "en") wiki(q, "en") else null
            Digest(
                summary = wiki?.first.orEmpty(),
                facts = emptyList(), // never fabricate facts without a model
                related = suggestions(q),
                sources = rankSources(listOfNotNull(wiki?.let { "Wikipedia" to it.second }) + ranked),
                byAi = false,
            )
        }

        // The result is cached even when its summary is empty.
        synchronized(cache) { cache[key] = result }
        result
    }

    // ---- source ranking by host trust ------------

    private val TRUSTED = listOf(
        ".gov", ".gov.in", ".nic.in", ".edu", ".ac.in", ".ac.uk",
        "wikipedia.org", "who.int", "un.org", "britannica.com",
        "nature.com", "nih.gov", "reuters.com", "apnews.com",
        "bbc.co.uk", "bbc.com", "thehindu.com", "pib.gov.in",
        "rbi.org.in", "isro.gov.in", "mozilla.org", "developer.android.com",
    )

    /** 0..5 trust score from the URL's host (pure string matching); -1 if there is no host. */
    fun trust(url: String): Int {
        // A parse failure or a URL without a host gives an empty host, so the score is -1.
        val host = try { (java.net.URI(url).host ?: "").lowercase().removePrefix("www.") } catch (_: Throwable) { "" }
        if (host.isEmpty()) return -1
        // Because `.int` is matched here, `who.int` scores 5 rather than 3.
        if (host.endsWith(".gov") || host.endsWith(".gov.in") || host.endsWith(".nic.in") || host.endsWith(".int")) return 5
        if (host.endsWith(".edu") || host.endsWith(".ac.in") || host.endsWith(".ac.uk")) return 4
        // This matches an exact entry, a subdomain of an entry, or a dotted suffix entry; for
        // example `en.wikipedia.org` ends with `.wikipedia.org` and scores 3.
        if (TRUSTED.any { host == it || host.endsWith(".$it") || (it.startsWith(".") && host.endsWith(it)) }) return 3
        // Any other host scores 1 on https and 0 otherwise.
        return if (url.startsWith("https://")) 1 else 0
    }

    /** Topic from the first segment of a page title, or the host if that is blank. */
    fun topic(title: String, url: String): String {
        // The title is split on all separators and the first piece is kept, so "Mars - Wikipedia"
        // becomes "Mars". The result is capped at 120 characters, and the host is used when the
        // piece is blank.
        val clean = title.split(" | ", " - ", " — ", " – ", " :: ").firstOrNull()?.trim().orEmpty()
        return if (clean.isNotBlank()) clean.take(120) else
            try { (java.net.URI(url).host ?: "").removePrefix("www.") } catch (_: Throwable) { "" }.take(120)
    }

    /** Extract {"summary":..,"facts":[..],"related":[..]} defensively. */
    fun parseAi(text: String): Triple<String, List<String>, List<String>>? {
        return try {
            // Taking the outermost braces tolerates text around the JSON. A missing brace gives
            // -1, which makes `substring` throw; the exception is caught and the result is null.
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            val obj = org.json.JSONObject(text.substring(start, end + 1))
            fun arr(k: String): List<String> {
                val a = obj.optJSONArray(k) ?: org.json.JSONArray()
                // A missing key yields an empty list. Blank items are dropped and at most six are
                // kept.
                return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }.take(6)
            }
            val s = obj.optString("summary").trim()
            // A blank summary rejects the whole reply, even if `facts` or `related` are present.
            if (s.isBlank()) null else Triple(s, arr("facts"), arr("related"))
        } catch (_: Throwable) { null }
    }

    internal fun suggestions(q: String): List<String> = try {
        val body = com.norletia.pro.search.engine.SHttp.get(
            "https://suggestqueries.google.com/complete/search?client=firefox&hl=en&q=" +
                com.norletia.pro.search.engine.SHttp.enc(q), timeoutMs = 6_000)
        // Element 1 of the suggest response holds the suggestions. Entries equal to the query,
        // ignoring case, are removed and six are kept. A null body makes `JSONArray("")` throw,
        // which yields an empty list.
        org.json.JSONArray(body ?: "").optJSONArray(1)?.let { a ->
            (0 until a.length()).map { a.optString(it) }
                .filter { !it.equals(q, true) }.take(6)
        } ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    internal fun wiki(q: String, lang: String): Pair<String, String>? = try {
        val s = com.norletia.pro.search.engine.SHttp.get(
            "https://$lang.wikipedia.org/w/api.php?action=opensearch&limit=1&format=json&search=" +
                com.norletia.pro.search.engine.SHttp.enc(q), timeoutMs = 7_000)
        // Opensearch puts matching titles at element 1; `limit=1` leaves at most one.
        val title = org.json.JSONArray(s ?: "").optJSONArray(1)?.optString(0) ?: ""
        if (title.isBlank()) null else {
            val sum = com.norletia.pro.search.engine.SHttp.get(
                "https://$lang.wikipedia.org/api/rest_v1/page/summary/" +
                    com.norletia.pro.search.engine.SHttp.enc(title).replace("+", "%20"),
                timeoutMs = 7_000)
            val obj = org.json.JSONObject(sum ?: "{}")
            val extract = obj.optString("extract")
            val url = obj.optJSONObject("content_urls")?.optJSONObject("mobile")?.optString("page") ?: ""
            // The extract is capped at 700 characters. Without a mobile page URL, a `/wiki/` link
            // is built with spaces turned into underscores.
            if (extract.isBlank()) null
            else extract.take(700) to url.ifBlank { "https://$lang.wikipedia.org/wiki/${title.replace(' ', '_')}" }
        }
    } catch (_: Throwable) { null }

    internal fun webSources(q: String): List<Pair<String, String>> = try {
        val body = com.norletia.pro.search.engine.SHttp.get(
            "https://www.bing.com/search?format=rss&count=10&q=" +
                com.norletia.pro.search.engine.SHttp.enc(q), timeoutMs = 8_000)
        // Only the first two components of each parsed entry are kept, as (title, url).
        BingRssProvider.parse(body ?: "").map { it.first to it.second }
    } catch (_: Throwable) { emptyList() }

    /** One source per domain, trusted hosts first (stable order otherwise), max 5. */
    fun rankSources(all: List<Pair<String, String>>): List<Pair<String, String>> =
        all.filter { it.second.startsWith("http") }
            .distinctBy { try { java.net.URI(it.second).host?.removePrefix("www.") } catch (_: Throwable) { it.second } }
            .withIndex()
            .sortedWith(compareByDescending<IndexedValue<Pair<String, String>>> { trust(it.value.second) }
                .thenBy { it.index })
            .map { it.value }
            .take(5)

}
