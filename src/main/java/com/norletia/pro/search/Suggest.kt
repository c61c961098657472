package com.norletia.pro.search

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONArray

/**
 * Offline-first, browser-style suggestions (smart omnibox).
 *
 *  • LOCAL  — instant, from history + bookmarks (shown immediately, no network).
 *  • REMOTE — rich suggestions (image + subtitle) from Google, fetched together with the Chrome
 *            client, falling back to DuckDuckGo. Fully silent on timeout/error.
 *  • MERGE  — inline site, remote rows and local hits combined into one deduped list.
 */
object Suggest {

    // Rich suggestions (subtitles + thumbnails).
    const val GOOGLE_RICH = "https://www.google.com/complete/search?client=gws-wiz&xssi=t&hl=%s&q=%s"
    const val GOOGLE_CHROME = "https://suggestqueries.google.com/complete/search?client=chrome&hl=%s&q=%s"
    const val GOOGLE = "https://suggestqueries.google.com/complete/search?client=firefox&hl=%s&q=%s"
    const val DDG = "https://duckduckgo.com/ac/?type=list&q=%s"

    data class Remote(
        val text: String,
        val subtitle: String = "",   // optional entity/answer line
        val image: String = "",      // optional thumbnail URL
    )

    enum class Kind { QUERY, HISTORY, BOOKMARK, SITE, TOP, ENTITY, PAST, FREQ }

    data class Item(
        val text: String,
        val kind: Kind,
        val url: String = "",                 // clickable site/history URL; blank ⇒ search text
        val subtitle: String = "",            // secondary line (host or entity subtitle)
        val image: String = "",               // optional thumbnail URL (e.g. Google rich result)
    ) {
        /** Dedupe key: kind plus URL (or text when there is no URL), lowercased. */
        val key: String get() = "${kind.name}|${url.ifBlank { text }.lowercase()}"
    }

    /** parse Google's `["query",["s1","s2",…]]` → the suggested strings (trimmed, non-empty). */
    fun parseGoogle(body: String): List<String> = runCatching {
        val arr = JSONArray(body).optJSONArray(1) ?: JSONArray()
        (0 until arr.length()).mapNotNull { i -> arr.optString(i)?.trim()?.takeIf { it.isNotEmpty() } }
    }.getOrDefault(emptyList())

    /** parse DDG `[{"phrase":"…"}]` OR Google-shaped array → list of phrases. */
    fun parseDdg(body: String): List<String> = runCatching {
        val arr = JSONArray(body)
        if (arr.length() >= 2 && arr.opt(1) is JSONArray) parseGoogle(body)
        else (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("phrase")?.trim()?.takeIf { p -> p.isNotEmpty() } }
    }.getOrDefault(emptyList())

    /** looks like a URL/host rather than a search query. */
    fun looksLikeUrl(q: String): Boolean {
        val s = q.trim()
        return s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file:") ||
            !s.contains(' ') && Regex("").matches(s)
    }

    /** LOCAL: title substring or URL-prefix match across bookmarks then history, capped. */
    fun local(
        q: String,
        history: List<Pair<String, String>>,   // (title, url)
        bookmarks: List<Pair<String, String>>, // (title, url)
        max: Int = 3,
    ): List<Item> {
        val needle = q.trim().lowercase()
        if (needle.length < 1) return emptyList()
        val bm = bookmarks
            .filter { (t, u) -> u.startsWith("http") && hit(needle, t, u) }
            .take(max)
            .map { (t, u) -> Item(t.ifBlank { u }, Kind.BOOKMARK, u) }
        val pastVisits = history
            .filter { (t, u) -> u.startsWith("http") && hit(needle, t, u) }
            .distinctBy { it.second }
            .take(max)
            .map { (t, u) -> Item(t.ifBlank { u }, Kind.HISTORY, u) }
        return (bm + pastVisits).distinctBy { it.url }.take(max)
    }

    private fun hit(needle: String, title: String, url: String): Boolean {
        if (title.lowercase().contains(needle)) return true
        val host = url.lowercase().removePrefix("https://").removePrefix("http://").removePrefix("")
        return host.startsWith(needle)
    }

    /**
     * Offline-first merge: local items first (deduped by URL, or text when there is no URL),
     * then the remote query strings (skipping the raw query and anything already shown),
     * capped at [max].
     */
    fun merge(
        q: String,
        local: List<Item>,
        remote: List<String>,
        max: Int = 8,
    ): List<Item> {
        val out = ArrayList<Item>()
        val seen = HashSet<String>()
        fun add(item: Item): Boolean {
            val key = item.url.ifBlank { item.text }.lowercase()
            return item.run { if (seen.add(key)) true else false }
        }
        // 1. local first (history/bookmarks/inline site)
        for (it in local) if (add(it)) out.add(it)
        // 2. remote queries, skipping raw query + already-shown entries
        for (r in remote) {
            val rl = r.lowercase()
            if (rl != q.trim().lowercase() && add(Item(r, Kind.QUERY))) out.add(Item(r, Kind.QUERY))
        }
        return out.take(max)
    }

    // ---- network -------------------------------------------------------------

    private val cache = object : LinkedHashMap<String, List<String>>(32, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<String>>?) = size > 48
    }

    private fun get(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 2500; readTimeout = 2500
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android) NorletiaPro")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            if (code !in 200..299) return null
            // Charset lives in the Content-Type ("application/json; charset=…"), not the body.
            val cs = charsetOf(conn.contentType)
            conn.inputStream.use { String(it.readBytes(), Charset.forName(cs)) }
        } catch (t: Throwable) { null } finally { conn?.disconnect() }
    }

    /** Resolve the charset from a Content-Type like "text/javascript; charset=UTF-8" (defaults UTF-8). */
    fun charsetOf(ct: String?): String {
        val cs = ct?.substringAfter("charset=", "")?.substringBefore(';')?.trim().orEmpty()
        if (cs.isNotEmpty()) try { Charset.forName(cs); return cs } catch (_: Throwable) {}
        return "UTF-8"
    }

    /** REMOTE: plain query strings (Google → DDG fallback); non-empty results are cached. Used by the idle merge. */
    fun remote(q: String, lang: String = ""): List<String> {
        val key = q.trim()
        if (key.isEmpty() || key.length > 120) return emptyList()
        val ckey = "$lang|$key"
        synchronized(cache) { cache[ckey]?.let { return it } }
        val enc = URLEncoder.encode(key, "UTF-8")
        val g = get(GOOGLE.format(URLEncoder.encode(lang.ifBlank { "" }, "UTF-8"), enc))
            ?.let { parseGoogle(it).takeIf { list -> list.isNotEmpty() } }
            ?: get(DDG.format(enc))?.let { parseDdg(it) }
            ?: emptyList()
        if (g.isNotEmpty()) synchronized(cache) { cache[ckey] = g }
        return g
    }

    private fun stripTags(s: String): String =
        s.replace(Regex(""), "").replace("", "&").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("", "<").replace("", ">").trim()

    /**
     * Parse Google's rich-results payload → suggestion rows with subtitle/thumbnail when present.
     * Never throws, returns [] on garbage.
     */
    fun parseRich(body: String): List<Remote> = runCatching {
        val clean = body.trim().removePrefix("").trim()
        val root = JSONArray(clean)
        val sugg = root.optJSONArray(0) ?: JSONArray()
        (0 until sugg.length()).mapNotNull { i ->
            val e = sugg.optJSONArray(i) ?: return@mapNotNull null
            val txt = stripTags(e.optString(0)).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The first object from index 3 on carries the subtitle/thumbnail.
            val themA = (3 until e.length()).asSequence()
                .mapNotNull { e.optJSONObject(it) }
                .firstOrNull()
            val imgU = themA?.optString("")?.takeIf { it.startsWith("https://") }.orEmpty()
            Remote(txt, themA?.optString("")?.trim().orEmpty(), imgU)
        }
    }.getOrDefault(emptyList())

    // ---- smart features: inline autocomplete, top sites, zero-suggest -------

    /** Bare lowercase host from a URL or typed text. */
    fun hostOf(url: String): String =
        url.substringAfter("://", url).substringBefore('/').substringBefore('?')
            .substringBefore(':').removePrefix("").lowercase()

    /** Common domains used as a last-resort inline suggestion when history yields none. */
    val POPULAR = listOf(
        "google.com", "youtube.com", "amazon.in", "flipkart.com", "facebook.com", "instagram.com",
        "wikipedia.org", "", "whatsapp.com", "gmail.com", "netflix.com", "hotstar.com",
        "cricbuzz.com", "linkedin.com", "reddit.com", "github.com", "irctc.co.in",
        "timesofindia.indiatimes.com", "", "amazon.com", "chatgpt.com", "myntra.com",
        "zomato.com", "swiggy.com", "paytm.com", "spotify.com", "telegram.org", "",
        "", "duckduckgo.com",
    )

    /**
     * Real-browser inline autocomplete: if typed text is a host prefix, return the host to
     * inline-complete, else null. Domain-only and space-free (typing a sentence never inlines).
     * Hosts from bookmarks + history are ranked by frequency, then [popular] is the fallback.
     */
    fun inlineCompletion(
        typed: String,
        history: List<Pair<String, String>>,
        bookmarks: List<Pair<String, String>>,
        popular: List<String> = POPULAR,
    ): String? {
        val t = typed.trim().lowercase().removePrefix("https://").removePrefix("http://").removePrefix("")
        if (t.isEmpty() || t.contains(' ') || t.contains('/')) return null
        // frequency-ranked hosts from bookmarks + history
        val freq = LinkedHashMap<String, Int>()
        for ((_, u) in bookmarks + history) {
            if (!u.startsWith("http")) continue
            val h = hostOf(u); if (h.isNotEmpty()) freq[h] = (freq[h] ?: 0) + 1
        }
        val fromHist = freq.entries
            .filter { it.key.startsWith(t) && it.key != t }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key.length })
            .firstOrNull()?.key
        if (fromHist != null) return fromHist
        // fall back to well-known domains (never invent a random host)
        return popular.firstOrNull { it.startsWith(t) && it != t }
    }

    /** Most-visited hosts (frequency-ranked), as one-tap quick sites with real page titles. */
    fun topSites(history: List<Pair<String, String>>, max: Int = 8): List<Item> {
        val freq = LinkedHashMap<String, Int>()
        val titleOf = LinkedHashMap<String, Pair<String, String>>()  // host -> (title, url)
        for ((t, u) in history) {
            if (!u.startsWith("http")) continue
            val h = hostOf(u); if (h.isEmpty()) continue
            freq[h] = (freq[h] ?: 0) + 1
            if (titleOf[h] == null) titleOf[h] = t to u
        }
        return freq.entries.sortedByDescending { it.value }.take(max)
            .map { (h, _) ->
                val t = titleOf.getValue(h).first
                Item(t.ifBlank { h }, Kind.TOP, url = "https://$h/", subtitle = h)
            }
    }

    /**
     * Zero-suggest (shown when the bar is focused but empty): top sites first, then the most
     * recent distinct history pages (excluding top-site URLs).
     */
    fun zeroSuggest(
        history: List<Pair<String, String>>,
        maxTop: Int = 8,
        maxRecent: Int = 8,
    ): List<Item> {
        val top = topSites(history, maxTop)
        val topHosts = top.map { hostOf(it.url) }.toHashSet()
        val recent = history.filter { it.second.startsWith("http") }
            .distinctBy { it.second }
            .filter { (_, u) -> topHosts.add("${hostOf(u)}|$u") }
            .filter { (_, u) -> top.none { it.url.trimEnd(*charArrayOf()) == u.trimEnd(*charArrayOf()) } }
            .take(maxRecent)
            .map { (t, u) -> Item(t.ifBlank { u }, Kind.HISTORY, url = u, subtitle = hostOf(u)) }
        return top + recent
    }

    /**
     * Full dropdown when text is typed: inline site, the first two remote rows, local matches,
     * the remaining remote rows, then the user's relevant recent pages. Never invents a host.
     */
    fun build(
        q: String,
        history: List<Pair<String, String>>,
        bookmarks: List<Pair<String, String>>,
        remote: List<Remote>,
        inlineHost: String?,
        max: Int = 20,
    ): List<Item> {
        val needle = q.trim()
        if (needle.isEmpty()) return emptyList()
        val needleLower = needle.lowercase()
        val out = ArrayList<Item>()
        val seen = HashSet<String>()
        fun add(it: Item) {
            val key = it.url.ifBlank { it.text }.lowercase().trimEnd(*charArrayOf())
            if (out.size < max && seen.add(key)) out += it
        }

        // 1) inline site (highest-confidence destination)
        inlineHost?.let { h ->
            val nice = (bookmarks + history).firstOrNull { hostOf(it.second) == h }?.first
                ?.takeIf { it.isNotBlank() } ?: h
            add(Item(nice, Kind.SITE, url = "https://$h/", subtitle = h))
        }
        // 2) the first two remote suggestions; local matches follow, then the remaining remote rows.
        val remRows = remote.filter { it.text.lowercase() != needleLower }
        remRows.take(2).forEach { add(it.toItem()) }
        // 3) local matches (history/bookmarks, case-insensitive), capped at 5
        local(needle, history, bookmarks, max = 5).forEach { l -> add(l.copy(subtitle = hostOf(l.url))) }
        remRows.drop(2).forEach { add(it.toItem()) }
        // 4) recent relevant pages (URL OR title contains query) — never fabricated hosts
        history
            .filter { (t, u) -> u.startsWith("http") &&
                (u.lowercase().contains(needleLower) || t.lowercase().contains(needleLower)) }
            .distinctBy { it.second }
            .take(3)
            .forEach { (t, u) -> add(Item(t.ifBlank { u }, Kind.HISTORY, url = u, subtitle = hostOf(u))) }
        return out
    }

    private fun Remote.toItem(): Item =
        if (image.isNotBlank() || subtitle.isNotBlank())
            Item(text, Kind.ENTITY, subtitle = subtitle, image = image)
        else Item(text, Kind.QUERY)

    /** Merge a rich list first, then Chrome-client query strings (deduped, capped). */
    fun mergeRemote(rich: List<Remote>, chrome: List<String>, max: Int = 18): List<Remote> {
        val out = ArrayList<Remote>()
        val seen = HashSet<String>()
        rich.forEach { if (seen.add(it.text.lowercase())) out.add(it) }
        chrome.forEach { if (seen.add(it.lowercase())) out.add(Remote(it)) }
        return out.take(max)
    }

    /** Keep prior suggestions that still contain the newest typed input (instant visual feedback). */
    fun keepWhileTyping(q: String, previous: List<Remote>): List<Remote> {
        val n = q.trim().lowercase()
        val toks = n.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (toks.isEmpty()) return emptyList()
        return previous.filter { s -> val l = s.text.lowercase(); toks.all { l.contains(it) } }
    }

    /** Favicon endpoint for the host of [hostOrUrl] (the raw input when no host is found). */
    fun faviconUrl(hostOrUrl: String): String {
        val h = hostOf(hostOrUrl)
        return "https://www.google.com/s2/favicons?sz=64&domain=" +
            URLEncoder.encode(h.ifBlank { hostOrUrl }, "UTF-8")
    }

    // ---- rich fetch (custom UA) + Chrome-client parallel fetch ----------

    private fun getUa(url: String, ua: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 2500; readTimeout = 2500
                setRequestProperty("User-Agent", ua)
            }
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { String(it.readBytes(), Charset.forName(charsetOf(conn.contentType))) }
        } catch (t: Throwable) { null } finally { conn?.disconnect() }
    }

    private val richCache = object : LinkedHashMap<String, List<Remote>>(32, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<Remote>>?) = size > 48
    }

    /**
     * Rich remote suggestions: Google's rich list in parallel with the Chrome client, merged
     * rich-first, falling back to DuckDuckGo. Returns [] on failure (fully silent).
     * Non-empty results are cached per query+lang.
     */
    fun remoteRich(
        q: String,
        lang: String = "",
        ua: String = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36",
    ): List<Remote> {
        val key = q.trim()
        if (key.isEmpty() || key.length > 120) return emptyList()
        val ckey = "$lang|$key"; synchronized(richCache) { richCache[ckey]?.let { return it } }
        val enc = URLEncoder.encode(key, "UTF-8")
        val encLang = URLEncoder.encode(lang.ifBlank { "" }, "UTF-8")
        var chrome: List<String> = emptyList()
        val t = Thread { chrome = getUa(GOOGLE_CHROME.format(encLang, enc), ua)?.let { parseGoogle(it) } ?: emptyList() }
            .apply { isDaemon = true; start() }
        val rich = getUa(GOOGLE_RICH.format(encLang, enc), ua)?.let { parseRich(it) } ?: emptyList()
        try { t.join(2800) } catch (_: Throwable) {}
        var merged = mergeRemote(rich, chrome)
        if (merged.isEmpty()) merged = (get(DDG.format(enc))?.let { parseDdg(it) } ?: emptyList()).map { Remote(it) }
        if (merged.isNotEmpty()) synchronized(richCache) { richCache[ckey] = merged }
        return merged
    }
}
