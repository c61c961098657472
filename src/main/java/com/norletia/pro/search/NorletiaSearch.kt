/*
 * Builds search-engine URLs, pages results out of a search session into SearchResultItem lists,
 * scores and merges duplicate results, and translates queries. realResults drives a SearchSession
 * and maps each engine result onto the app model, and aggregateAll and smartAiResults both go
 * through it. Query translation centres on translateQueryDetailed, which tries
 * translateQueryOnlineDetailed first, then the offline dictionary, and uses googleTranslateCode to
 * normalise language codes at each step. The object has no properties, so its functions share no
 * state and can be called in any order.
 */
package com.norletia.pro.search

import com.norletia.pro.data.model.NorletiaResultTab
import com.norletia.pro.data.model.SearchResultItem
import com.norletia.pro.lang.LangCodes
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.privacy.SafeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object NorletiaSearch {
    /** Builds the engine URL for [query] from [base], forcing safe search when [safeMode] is set. */
    fun buildEngineUrl(base: String, query: String, safeMode: Boolean): String {
        // URLEncoder does form encoding, so spaces become "+". Branches that put the query into a
        // path or template replace "+" with "%20" instead.
        val enc = URLEncoder.encode(query, "UTF-8")
        val url = when {
            // The internal scheme ignores the rest of base and always yields the results URL with
            // the encoded query.
            base.startsWith("norletia://") -> "norletia://results?q=$enc"
            base.contains("") -> base.replace("", enc.replace("+", "%20"))
            base.endsWith("=") -> base + enc
            // A base ending in "/" gets the query appended as a path segment, with spaces encoded
            // as %20.
            base.endsWith("/") && base.substringAfter("://").trimEnd(*charArrayOf()).contains('/') ->
                base + enc.replace("+", "%20")
            !base.contains("") && !base.contains("query=") && !base.contains("") &&
                !base.contains("text=") && !base.contains("") && !base.contains("") &&
                !base.contains("eingabe=") -> {
                if (base.contains("?")) {
                    val sep = if (base.endsWith("?") || base.endsWith("&")) "" else "&"
                    base + sep + "" + enc
                } else {
                    base + "" + enc
                }
            }
            else -> base + enc
        }
        // Safe search applies only to web URLs. The URL is first rewritten by
        // SafeMode.forceSafeSearch and then passed through SafeGuard.safeSearch; internal-scheme
        // URLs come back unchanged.
        return if (safeMode && !url.startsWith("norletia://")) SafeGuard.safeSearch(SafeMode.forceSafeSearch(url)) else url
    }

    /**
     * Returns an empty list whatever the query is.
     */
    fun mockAggregate(query: String): List<SearchResultItem> = emptyList()

    /** Runs aggregation on the IO dispatcher. */
    suspend fun aggregateAll(query: String): List<SearchResultItem> = withContext(Dispatchers.IO) {
        // Uses a fixed cap of 100 results.
        realResults(query, 100)
    }

    /** Synchronous path returns no results. */
    fun aggregateSync(query: String): List<SearchResultItem> = emptyList()

    /**
     * Pages the search session for the ALL tab until [limit] results accumulate or a page
     * comes back empty, and maps them to SearchResultItem. Returns an empty list on failure.
     */
    fun realResults(query: String, limit: Int): List<SearchResultItem> = runCatching {
        val session = com.norletia.pro.search.engine.SearchSession(query, com.norletia.pro.search.engine.SearchTab.ALL)
        val acc = ArrayList<com.norletia.pro.search.engine.AResult>()
        // The loop stops at the limit or at the first empty page. The last page can overshoot, for
        // example pages of 30 with limit 100 reach 120, which take(limit) below trims back to 100.
        while (acc.size < limit) {
            // If nextPage throws, runCatching returns an empty list, and any pages already
            // gathered are dropped.
            val page = session.nextPage()
            if (page.isEmpty()) break
            acc.addAll(page)
        }
        // id is the result's position as a string. Score is finalScore times 1000, truncated, so
        // 0.8765 becomes 876. IMAGE maps to IMAGES, VIDEO and SHORT map to VIDEOS, and every other
        // kind maps to ALL.
        acc.take(limit).mapIndexed { index, r ->
            SearchResultItem(
                id = "" + index,
                title = r.title,
                url = r.url,
                snippet = r.snippet,
                source = r.source,
                type = when (r.kind) {
                    com.norletia.pro.search.engine.ResultKind.IMAGE -> com.norletia.pro.data.model.NorletiaResultTab.IMAGES
                    com.norletia.pro.search.engine.ResultKind.VIDEO,
                    com.norletia.pro.search.engine.ResultKind.SHORT -> com.norletia.pro.data.model.NorletiaResultTab.VIDEOS
                    else -> com.norletia.pro.data.model.NorletiaResultTab.ALL
                },
                imageUrl = r.image,
                engineId = r.providerId,
                sources = listOf(r.source),
                score = (r.finalScore * 1000).toInt(),
            )
        }
    }.getOrDefault(emptyList())

    private fun normalizeUrl(url: String): String =
        url.trim().lowercase().removePrefix("https://").removePrefix("http://")
            .removePrefix("").substringBefore("#").substringBefore("?").trimEnd(*charArrayOf())

    /**
     * Merges items that share a key, then rescores and sorts them. The LinkedHashMap keeps
     * first-seen order until the final sort.
     */
    private fun mergeAndRank(items: List<SearchResultItem>, q: String): List<SearchResultItem> {
        val byUrl = LinkedHashMap<String, SearchResultItem>()
        for (item in items) {
            // Internal-scheme items are keyed by id, so they never merge by URL. A URL that
            // normalises to blank also falls back to the id.
            val key = if (item.url.startsWith("norletia://")) item.id else normalizeUrl(item.url).ifBlank { item.id }
            val prev = byUrl[key]
            if (prev == null) {
                // The first occurrence gets a sources list, defaulting to its own source when
                // empty, with duplicates removed.
                byUrl[key] = item.copy(sources = item.sources.ifEmpty { listOf(item.source) }.distinct())
                continue
            }
            val allSources = (prev.sources + item.sources + listOf(item.source, prev.source))
                .filter { it.isNotBlank() }.distinct()
            // The bonus is 150 for each distinct non-blank source beyond the first, so three
            // sources add 300 to the higher of the two scores. Because prev.score already carries
            // any earlier bonus, each later duplicate adds the bonus for the whole list again.
            val consensusBonus = (allSources.size - 1) * 150
            byUrl[key] = prev.copy(
                snippet = if (prev.snippet.length >= item.snippet.length) prev.snippet else item.snippet,
                source = allSources.first(),
                sources = allSources,
                score = maxOf(prev.score, item.score) + consensusBonus,
            )
        }
        val merged = byUrl.values
        val qa = q.lowercase()
        // Tokens of two characters or fewer are dropped, so they never earn the per-token boost.
        val tokens = qa.split(Regex("")).filter { it.length > 2 }
        // Shopping intent is a plain substring test on the lowercased query, so "price" also
        // matches inside "priceless".
        val wantsShop = listOf("buy", "shop", "price", "deal", "order", "purchase", "cart", "flipkart", "amazon", "myntra", "cheap", "under", "", "", "sale").any { qa.contains(it) }
        val shopDomains = listOf(
            "amazon.", "flipkart.", "myntra.", "", "meesho.", "",
            "croma.", "reliancedigital.", "snapdeal.", "walmart.", "ebay.",
            "aliexpress.", "temu.", "shein.", "bestbuy.", "tatacliq.",
            "shopclues.", "jiomart.",
        )

        return merged.map { item ->
            var boost = item.score
            val hay = "${item.title} ${item.snippet} ${item.url} ${item.source}".lowercase()
            // Each query token found anywhere in the title, snippet, url or source adds 40. Two
            // matching tokens add 80.
            tokens.forEach { if (hay.contains(it)) boost += 40 }
            // Adds a single bonus of 20 if either word appears.
            if (hay.contains("trending") || hay.contains("news")) boost += 20
            if (wantsShop) {
                // With shopping intent, a shop domain found in the URL or source adds 2500. A
                // matching engineId adds 2000 (case-insensitive), and a shopping word in the text
                // adds 400, so one item can gain up to 4900.
                if (shopDomains.any { item.url.lowercase().contains(it) || item.source.lowercase().contains(it.trimEnd(*charArrayOf())) }) boost += 2500
                if (listOf("amazon", "flipkart", "myntra", "meesho", "", "", "croma", "ebay", "walmart", "temu").any { item.engineId.contains(it, true) }) boost += 2000
                if (listOf("buy", "shop", "price", "deal", "product", "store").any { hay.contains(it) }) boost += 400
            }
            // The cap is applied after all boosts, so an AI item never scores above 600.
            if (item.type == NorletiaResultTab.AI) boost = boost.coerceAtMost(600)
            item.copy(score = boost)
        }.sortedByDescending { it.score }
            .let { ranked ->
                val nonAi = ranked.filter { it.type != NorletiaResultTab.AI }
                val ai = ranked.filter { it.type == NorletiaResultTab.AI }
                // AI items are appended after the non-AI items only when there are at least 500
                // non-AI results. Otherwise they are dropped entirely.
                if (nonAi.size >= 500) nonAi + ai else nonAi
            }
    }

    /** Returns real results, capped at 200. */
    fun smartAiResults(query: String, limit: Int = 250): List<SearchResultItem> =
        realResults(query, limit.coerceAtMost(200))
    /**
     * Always returns false.
     */
    fun hasApiKey(): Boolean = false


    /**
     * Holds the result of a translation attempt. detectedSource is the source language the
     * translator reported, and it is null when none was reported.
     */
    data class TranslateOutcome(
        val text: String,
        val detectedSource: String? = null,
        /** True when an online translation result was used. */
        val fromApi: Boolean = false,
    )

    /**
     * Turns a locale-style code into a translator code. Underscores become hyphens, and a blank
     * code returns an empty string.
     */
    fun googleTranslateCode(code: String): String {
        val c = code.trim().replace('_', '-')
        if (c.isBlank()) return ""
        val lc = c.lowercase()
        /**
         * A mapping found in LangCodes takes precedence over all the hard-coded cases below. It is
         * looked up with the code's original casing.
         */
        LangCodes.translateTarget(c)?.let { return it }
        return when {
            lc == "" -> ""
            lc.startsWith("zh-hans") || lc == "" || lc == "" -> ""
            lc.startsWith("zh-hant") || lc == "" || lc == "" || lc == "" -> ""
            lc.startsWith("") -> ""
            lc.startsWith("") -> ""
            lc == "" || lc.startsWith("") || lc == "" || lc.startsWith("") -> ""
            lc == "" || lc.startsWith("") || lc == "" -> ""
            lc == "" || lc.startsWith("") || lc == "nn" || lc.startsWith("") -> ""
            else -> {
                // The fallback keeps only the language before the first hyphen, and only when
                // LangCodes.google recognises it; otherwise the result is empty.
                val base = lc.substringBefore('-')
                if (LangCodes.google(base) != null) base else ""
            }
        }
    }

    /** Translated query, or null when the text came back unchanged. */
    fun translateQueryOrNull(query: String, langCode: String): String? {
        val q = query.trim()
        // A blank query returns the trimmed query, not null.
        if (q.isBlank()) return q
        val target = googleTranslateCode(langCode)
        val out = translateQueryDetailed(q, langCode)
        val detected = out.detectedSource?.let { googleTranslateCode(it) }
        val sameLang = detected != null && detected.equals(target, ignoreCase = true)
        // Unchanged text counts as a failed translation unless the detected source already matches
        // the target or the target is "auto"; in that case the function returns null.
        if (out.text.equals(q, ignoreCase = false) && !sameLang && target != "auto") {
            return if (out.fromApi) null else null
        }
        return out.text
    }

    /**
     * Same as translateQueryDetailed but returns only the text, which is the trimmed query itself
     * when nothing was translated.
     */
    fun translateQuery(query: String, langCode: String): String {
        val q = query.trim()
        if (q.isBlank()) return q
        return translateQueryDetailed(q, langCode).text
    }

    /** Online, then offline dictionary translation, with source detection. */
    fun translateQueryDetailed(query: String, langCode: String): TranslateOutcome {
        val q = query.trim()
        val target = googleTranslateCode(langCode)
        if (q.isBlank()) return TranslateOutcome(q)

        // Any exception from the online step is swallowed and treated as no online result.
        val online = runCatching { translateQueryOnlineDetailed(q, target) }.getOrNull()
        if (online != null && online.text.isNotBlank()) {
            val sameLang = online.detectedSource?.let { googleTranslateCode(it) }
                ?.equals(target, ignoreCase = true) == true
            // An online result is accepted if it changed the text, or if the detected source
            // equals the target, since then unchanged text is already in the target language.
            if (!online.text.equals(q, ignoreCase = false) || sameLang) {
                return online.copy(fromApi = true)
            }
        }

        // Receives the already-mapped target, which translateQueryDict runs through
        // googleTranslateCode again.
        val dict = translateQueryDict(q, target)
        if (dict.isNotBlank() && !dict.equals(q, ignoreCase = false)) {
            // Dictionary hits are marked as not coming from the API.
            return TranslateOutcome(text = dict, detectedSource = "", fromApi = false)
        }

        // Returns the original query. fromApi is true whenever the online step returned any
        // outcome, even one whose text was rejected above.
        val detected = online?.detectedSource
        return TranslateOutcome(
            text = q,
            detectedSource = detected,
            fromApi = online != null,
        )
    }

    /** Offline phrase dictionary. */
    fun translateQueryDict(query: String, langCode: String): String {
        val q = query
        if (q.isBlank()) return q
        // The target is normalised through googleTranslateCode. Codes not matched by the cases
        // below keep only the part before the hyphen.
        val target = googleTranslateCode(langCode).lowercase().let {
            when {
                it == "" -> ""
                it == "" || it == "" -> ""
                else -> it.substringBefore('-')
            }
        }
        if (target == "") return q
        // Any target without a dictionary returns the query unchanged through the else branch.
        val dict: Map<String, String> = when (target) {
            "" -> mapOf(
                "weather" to "", "news" to "", "phone" to "", "mobile" to "",
                "samsung" to "", "price" to "", "buy" to "", "laptop" to "",
                "best" to "", "cheap" to "", "movie" to "", "cricket" to "",
                "shoes" to "", "watch" to "", "headphones" to "",
            )
            "" -> mapOf(
                "weather" to "", "news" to "", "phone" to "", "mobile" to "",
                "samsung" to "", "price" to "", "buy" to "", "laptop" to "",
                "best" to "", "cheap" to "", "movie" to "", "cricket" to "",
                "shoes" to "", "watch" to "", "headphones" to "",
            )
            "es" -> mapOf(
                "weather" to "clima", "news" to "noticias", "phone" to "teléfono", "mobile" to "móvil",
                "price" to "precio", "buy" to "comprar", "best" to "mejor", "cheap" to "barato",
                "laptop" to "portátil", "shoes" to "zapatos",
            )
            "de" -> mapOf(
                "weather" to "Wetter", "news" to "Nachrichten", "phone" to "Telefon",
                "mobile" to "Handy", "price" to "Preis", "buy" to "kaufen", "best" to "beste",
                "cheap" to "billig",
            )
            "fr" -> mapOf(
                "weather" to "", "news" to "actualités", "phone" to "",
                "mobile" to "mobile", "price" to "prix", "buy" to "acheter", "best" to "meilleur",
                "cheap" to "", "laptop" to "ordinateur portable",
            )
            "" -> mapOf(
                "weather" to "", "news" to "", "phone" to "", "mobile" to "",
                "price" to "", "buy" to "", "best" to "", "cheap" to "",
            )
            "" -> mapOf(
                "weather" to "", "news" to "", "phone" to "", "mobile" to "",
                "price" to "", "buy" to "", "best" to "", "cheap" to "",
            )
            else -> return q
        }
        // Longer keys are replaced first so a shorter key cannot split a longer one that contains
        // it. Regex.escape makes each key literal. Matching is case-sensitive, so "Weather" is
        // left alone.
        val keys = dict.keys.sortedByDescending { it.length }
        var out = q
        for (k in keys) {
            val v = dict[k] ?: continue
            out = out.replace(Regex("" + Regex.escape(k) + ""), v)
        }
        return out
    }

    /** Online translation with source detection; no online translator is available, so this returns null. */
    fun translateQueryOnlineDetailed(query: String, langCode: String): TranslateOutcome? = null

    /**
     * Online translation, falling back to the offline dictionary.
     */
    fun translateQueryOnlineBlocking(query: String, langCode: String): String {
        // Because translateQueryOnlineDetailed returns null, this always falls through to the
        // dictionary.
        return translateQueryOnlineDetailed(query, langCode)?.text
            ?: translateQueryDict(query, googleTranslateCode(langCode))
    }

    /**
     * Keeps only the text from the detailed parse.
     */
    private fun parseTranslateBody(body: String): String? = parseTranslateBodyDetailed(body)?.text

    private fun parseTranslateBodyDetailed(body: String): TranslateOutcome? {
        val t = body.trim()
        // Only a body that starts with "[" is parsed; anything else returns null. Any JSON error
        // inside runCatching also gives null.
        if (t.isEmpty() || t[0] != '[') return null
        return runCatching {
            val arr = JSONArray(t)
            // When element 0 is not an array, its string value is used as the text.
            val sl = arr.optJSONArray(0) ?: return@runCatching run {
                val detected = arr.optString(0).trim().takeIf { it.isNotBlank() }
                detected?.let { TranslateOutcome(text = it, fromApi = true) }
            }
            val first0 = sl.opt(0)
            // This handles the shape [["text","src"], ...]. The source comes from the inner second
            // entry, or else from element 2 of the outer array.
            if (first0 is String && first0.isNotBlank()) {
                val detected = sl.optString(1).takeIf { it.isNotBlank() }
                    ?: arr.optString(2).takeIf { it.isNotBlank() }
                return@runCatching TranslateOutcome(
                    text = first0.trim(),
                    detectedSource = detected,
                    fromApi = true,
                )
            }
            // This handles segmented output, joining the first entry of each segment. For example,
            // [["Hola ","Hello "],["mundo","world"]] gives "Hola mundo". A blank result returns
            // null.
            if (first0 is JSONArray) {
                val sb = StringBuilder()
                for (i in 0 until sl.length()) {
                    val seg = sl.optJSONArray(i) ?: continue
                    sb.append(seg.optString(0))
                }
                val detected = arr.optString(2).takeIf { it.isNotBlank() }
                val text = sb.toString().trim().ifBlank { return@runCatching null }
                return@runCatching TranslateOutcome(text, detectedSource = detected, fromApi = true)
            }
            // As a last resort, element 0 is read as a string.
            val text = arr.optString(0).trim().takeIf { it.isNotBlank() }
            text?.let { TranslateOutcome(it, fromApi = true) }
        }.getOrNull()
    }

    /** GET JSON/text with timeout; returns body or throws IOException. */
    internal fun httpGet(url: String, timeoutMs: Int = 4500): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Both the connect and read timeouts use timeoutMs.
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
        )
        conn.setRequestProperty("Accept", "application/json,text/plain,*/*")
        conn.setRequestProperty("Accept-Language", "")
        return try {
            val code = conn.responseCode
            // A non-2xx response reads the error stream for its message, and throws immediately if
            // there is none.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: throw java.io.IOException("HTTP $code")
            stream.bufferedReader().use { it.readText() }.also {
                // The error body is fully read first, and its first 120 characters go into the
                // IOException message.
                if (code !in 200..299) throw java.io.IOException("HTTP $code: ${it.take(120)}")
            }
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect()
        }
    }
}
