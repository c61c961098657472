package com.norletia.pro.data.model

import android.content.Context
import android.telephony.TelephonyManager
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.nextgen.Weather
import java.util.Locale

/**
 * Engine ranking and the working-engine set.
 * Picker order: your favourites, then popular in your country, then famous
 * worldwide, then everything else grouped by engine type.
 */
object EngineRanking {

    /** Engines that are not hidden, have a valid template and are allowed, deduplicated by id and search URL. */
    val working: List<SearchEngine> by lazy {
        // Filter order matters: the id dedupe keeps the first engine per id in SearchEngines.all
        // order, then the URL dedupe drops later engines whose trimmed, lowercased search URL
        // matches an earlier one. The list is built once, on first access.
        SearchEngines.all
            .filter { it.id !in SearchEnginesExtra.deadHidden && validTemplate(it.searchUrl) && PlaySafeEngines.allowed(it) }
            .distinctBy { it.id }
            .distinctBy { it.searchUrl.trim().lowercase() }   // drop alias/mirror twins (same search URL, different id)
    }

    /** Rejects templates with an obviously broken URL. */
    fun validTemplate(url: String): Boolean {
        val u = url.trim()
        if (!u.startsWith("https://")) return false
        val host = u.removePrefix("https://").substringBefore('/').substringBefore('?')
        // A host without a dot is rejected. The URL must hold {q} or end in "=", "/" or "+" so the
        // query can be appended.
        return host.contains('.') && !host.contains(' ') && (u.contains("{q}") || u.endsWith("=") || u.endsWith("/") || u.endsWith("+"))
    }

    // ───── Country-specific top engines ─────
    // Codes are ISO-3166 alpha-2, uppercase. First entries show first; ids must
    // match real SearchEngine ids (regional ones where they exist).
    val COUNTRY_TOP: Map<String, List<String>> = mapOf(
        "IN" to listOf("google", "youtube", "bing", "flipkart", "amazon_in", "wikipedia", "duckduckgo", "jiomart", "myntra", "meesho", "instagram"),
        "RU" to listOf("yandex_ru", "yandex", "google", "mailru", "vk", "ozon", "wildberries", "avito", "rambler", "youtube"),
        "CN" to listOf("baidu", "sogou", "bing_zh_cn", "shenma", "toutiao_search", "zhihu", "bilibili", "weibo", "taobao", "jd"),
        "KR" to listOf("naver", "daum", "google", "youtube", "coupang", "gmarket", "bing"),
        "JP" to listOf("google", "yahoo_jp", "bing", "youtube", "amazon_jp", "kakaku", "wikipedia"),
        "CZ" to listOf("seznam", "google", "heureka", "alza", "bing", "youtube"),
        "US" to listOf("google", "bing", "youtube", "yahoo", "duckduckgo", "amazon_com", "reddit", "wikipedia", "chatgpt", "perplexity"),
        "GB" to listOf("google", "bing", "youtube", "yahoo_uk", "duckduckgo", "amazon_uk", "ebay_uk", "wikipedia"),
        "CA" to listOf("google", "bing", "youtube", "yahoo_ca", "amazon_ca", "duckduckgo", "wikipedia"),
        "AU" to listOf("google", "bing", "youtube", "yahoo", "amazon_au", "ebay_au", "duckduckgo"),
        "DE" to listOf("google", "bing", "youtube", "ecosia", "amazon_de", "ebay_de", "web_de", "duckduckgo", "startpage"),
        "FR" to listOf("google", "bing", "qwant", "youtube", "yahoo_fr", "amazon_fr", "leboncoin", "ecosia"),
        "ES" to listOf("google", "bing", "youtube", "amazon_es", "duckduckgo", "wikipedia"),
        "IT" to listOf("google", "bing", "youtube", "amazon_it", "duckduckgo", "wikipedia"),
        "PL" to listOf("google", "bing", "allegro", "onet", "youtube", "duckduckgo"),
        "TR" to listOf("google", "yandex_tr", "bing", "youtube", "trendyol", "hepsiburada"),
        "BR" to listOf("google", "bing", "youtube", "yahoo_br", "mercadolibre", "amazon_br", "globo"),
        "MX" to listOf("google", "bing", "youtube", "mercadolibre", "amazon_mx", "yahoo"),
        "AR" to listOf("google", "bing", "youtube", "mercadolibre_ar", "yahoo_ar"),
        "ID" to listOf("google", "bing", "youtube", "tokopedia", "shopee_id", "lazada_id", "yahoo"),
        "VN" to listOf("google", "coccoc", "bing", "youtube", "shopee_vn", "lazada_vn"),
        "TW" to listOf("google", "yahoo_tw", "bing", "youtube", "shopee_tw"),
        "BD" to listOf("google", "youtube", "bing", "prothomalo", "daraz", "wikipedia", "duckduckgo"),
        "PK" to listOf("google", "youtube", "bing", "daraz_pk", "yahoo", "wikipedia"),
        "KZ" to listOf("google", "yandex_kz", "yandex", "mailru", "youtube"),
        "BY" to listOf("google", "yandex_by", "yandex", "mailru", "youtube"),
        "UZ" to listOf("google", "yandex_uz", "yandex", "youtube"),
    )

    val DEFAULT_COUNTRY = listOf("google", "youtube", "bing", "wikipedia", "duckduckgo", "amazon_com", "yahoo")

    // ───── Global “famous worldwide” top ─────
    val GLOBAL_TOP = listOf(
        "google", "bing", "youtube", "duckduckgo", "yahoo", "brave", "ecosia", "perplexity",
        "chatgpt", "startpage", "qwant", "wikipedia", "you", "kagi", "mojeek",
    )

    /** ISO-3166 country code from the SIM / network / locale, then the weather home place. */
    fun countryOf(ctx: Context): String {
        // Each lookup is wrapped so a missing service or a failing decode gives null instead of
        // throwing.
        val tm = runCatching { ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager }.getOrNull()
        val sim = runCatching { tm?.simCountryIso }.getOrNull()
        val net = runCatching { tm?.networkCountryIso }.getOrNull()
        val home = runCatching { Weather.Place.decode(NextGen.weatherPlace)?.countryCode }.getOrNull()
        return pickCountry(sim, net, Locale.getDefault().country, home)
    }

    /** First candidate that is a two-letter A–Z code, or "" if none is. */
    fun pickCountry(sim: String?, network: String?, locale: String?, homePlace: String?): String {
        // Priority is SIM, network, locale, home place. " us " becomes "US"; blank, null and
        // non-letter codes such as "419" are skipped. "" when nothing qualifies.
        return listOf(sim, network, locale, homePlace).map { (it ?: "").trim().uppercase(Locale.US) }.firstOrNull { it.length == 2 && it.all { c -> c in 'A'..'Z' } } ?: ""
    }

    /** The country's top ids (or the default list), limited to known ids. */
    fun countryTop(country: String?, known: Set<String>): List<String> =
        (COUNTRY_TOP[country?.uppercase(Locale.US) ?: ""] ?: DEFAULT_COUNTRY).filter { it in known }

    /**
     * Build the picker sections in order: your searches → top in country →
     * famous worldwide → everything else grouped by real engine type (Web, News,
     * Maps, …), each group A→Z.
     */
    fun sections(list: List<SearchEngine>, country: String, usage: Map<String, Int>,
                 typeOf: (SearchEngine) -> String = { EngineTypes.typeOf(it).label }): List<Pair<String, List<SearchEngine>>> {
        val byId = list.associateBy { it.id }
        val used = mutableSetOf<String>()
        // Drops ids missing from the list or already placed in an earlier section, so no engine
        // appears twice.
        fun take(ids: List<String>): List<SearchEngine> = ids.mapNotNull { id -> if (id in byId && id !in used) { used += id; byId[id] } else null }

        // Top 8 by open count, ties broken by id A→Z; zero counts and ids not in the list are
        // ignored. Example: {a=3, b=5, c=3} gives b, a, c.
        val your = usage.filter { it.value > 0 && it.key in byId }.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }.take(8)

        // These three calls must run in this order, because take() marks ids as used and later
        // sections skip them.
        val yourSec = take(your)
        val countrySec = take(countryTop(country, byId.keys))
        val topSec = take(GLOBAL_TOP)
        val rest = list.filter { it.id !in used }

        val out = ArrayList<Pair<String, List<SearchEngine>>>()
        if (yourSec.isNotEmpty()) out.add("Your favourites" to yourSec)
        if (countrySec.isNotEmpty()) out.add((if (country.isNotEmpty() && COUNTRY_TOP.containsKey(country)) "Popular in ${countryName(country)}" else "Popular") to countrySec)
        if (topSec.isNotEmpty()) out.add("Famous worldwide" to topSec)
        rest.groupBy(typeOf).toList()
            .sortedBy { (label, _) -> EngineType.entries.indexOfFirst { it.label == label }.let { if (it < 0) 99 else it } }
            .forEach { (label, engines) -> out.add(label to engines.sortedBy { it.name.lowercase() }) }
        return out
    }

    /** Search all engines by name, id or icon host; name-prefix matches first, then shorter names. */
    fun search(list: List<SearchEngine>, q: String): List<SearchEngine> {
        val s = q.trim().lowercase()
        // An empty query returns the whole list unchanged and unsorted.
        if (s.isEmpty()) return list
        // Only the name is lowercased; id and iconHost are compared as stored.
        return list.filter { it.name.lowercase().contains(s) || it.id.contains(s) || it.iconHost.contains(s) }
            .sortedWith(compareByDescending<SearchEngine> { it.name.lowercase().startsWith(s) }.thenBy { it.name.length })
    }

    fun countryName(cc: String): String = runCatching {
        // Falls back to the code itself when no English name is available or the lookup throws.
        Locale("", cc).getDisplayCountry(Locale.ENGLISH).ifBlank { cc }
    }.getOrDefault(cc)

    // ───── Usage counts (engine id → open count) ─────
    private const val PREFS = "engine_usage"
    fun usage(ctx: Context): Map<String, Int> = runCatching {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Entries whose value is not an Int are ignored; any failure gives an empty map.
        p.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    }.getOrDefault(emptyMap())

    fun recordUse(ctx: Context, id: String) {
        runCatching {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Counts start at 0. The write is asynchronous, and failures are swallowed.
            p.edit().putInt(id, p.getInt(id, 0) + 1).apply()
        }
    }

}
