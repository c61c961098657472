/*
 * Reverse-geocodes a coordinate through Nominatim into an Info, then finds a Wikipedia lead
 * summary and Wikidata website and phone facts for that place. Every request goes through
 * PlaceNet.cached under its own cache key. The parse functions take the raw body and return null
 * or empty values when JSON is missing or malformed. info must run first, because summary and
 * wikidataFacts read the wikidata, wikipedia and city fields of the Info it returns.
 */
package com.norletia.pro.place

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * "Where am I": human place name plus a short Wikipedia/Wikidata summary for
 * the spot, fetched through the cached [PlaceNet] path.
 */
object PlaceInfo {

    /**
     * Text fields are empty strings, not null, when Nominatim omits them, since optString yields
     * "" for absent keys; cc is upper-cased.
     */
    data class Info(
        val name: String, val city: String, val district: String,
        val state: String, val country: String, val cc: String,
        val lat: Double, val lon: Double,
        val wikipedia: String,   // explicit OSM wikipedia="lang:Title", if tagged
        val wikidata: String,    // OSM wikidata=Qid
    )

    /**
     * lang is the wiki the text came from, which may be English even when another language was
     * asked for.
     */
    data class Summary(val title: String, val text: String, val url: String, val lang: String)

    /** Official website and phone number from Wikidata claims. */
    data class Facts(val website: String, val phone: String)

    /**
     * City and district each take the first non-blank key in priority order, so an address with
     * only town "Ayr" gives city "Ayr". Because county appears in both lists, it can fill both.
     * Any JSON failure becomes null.
     */
    fun parseNominatim(body: String?, lat: Double, lon: Double): Info? = runCatching {
        val o = JSONObject(body ?: return null)
        val a = o.optJSONObject("address") ?: JSONObject()
        val x = o.optJSONObject("extratags") ?: JSONObject()
        val city = listOf("city", "town", "village", "municipality", "suburb", "county")
            .map { a.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        val district = listOf("state_district", "district", "county")
            .map { a.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        Info(
            name = o.optString("name").ifBlank { city },
            city = city, district = district,
            state = a.optString("state"), country = a.optString("country"),
            cc = a.optString("country_code").uppercase(Locale.US),
            lat = lat, lon = lon,
            wikipedia = x.optString("wikipedia"), wikidata = x.optString("wikidata"),
        )
    }.getOrNull()

    /** OSM "wikipedia" tag is "lang:Title". Tolerates bare titles. */
    fun splitWiki(tag: String): Pair<String, String>? {
        val v = tag.trim()
        if (v.isEmpty()) return null
        val i = v.indexOf(':')
        // A prefix of 2 to 12 letters or hyphens counts as a language, so "de:Köln" gives ("de",
        // "Köln"). "A:B" has a one-letter prefix, so it falls through to ("en", "A:B").
        if (i in 2..12 && v.substring(0, i).all { it.isLetter() || it == '-' })
            return v.substring(0, i).lowercase(Locale.US) to v.substring(i + 1).trim()
        return "en" to v
    }

    /** Official website + phone (P856/P1329); a website that isn't an http(s) link is dropped. */
    fun facts(body: String?, qid: String): Facts = runCatching {
        val claims = JSONObject(body ?: return Facts("", ""))
            .optJSONObject("entities")?.optJSONObject(qid)?.optJSONObject("claims")
        // Only the first claim's mainsnak value is read, and only when it is a string; anything
        // else gives "".
        fun first(prop: String): String = claims?.optJSONArray(prop)?.optJSONObject(0)
            ?.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.opt("value") as? String ?: ""
        val site = first("P856")
        // The startsWith("http") check keeps both http and https links.
        Facts(site.takeIf { it.startsWith("http") }.orEmpty(), first("P1329"))
    }.getOrDefault(Facts("", ""))

    suspend fun wikidataFacts(ctx: Context, info: Info): Facts = withContext(Dispatchers.IO) {
        val qid = info.wikidata
        // Without a Q-number id, no request is made.
        if (!qid.matches(Regex("Q\\d+"))) return@withContext Facts("", "")
        facts(
            PlaceNet.cached(
                ctx, "wdc_$qid",
                "https://www.wikidata.org/w/api.php?action=wbgetentities&format=json&props=claims&ids=$qid"
            ).body, qid
        )
    }

    /** Sitelink title in [lang], falling back to English Wikipedia. */
    fun sitelink(body: String?, qid: String, lang: String): Pair<String, String>? = runCatching {
        val links = JSONObject(body ?: return null)
            .optJSONObject("entities")?.optJSONObject(qid)?.optJSONObject("sitelinks") ?: return null
        val l = lang.lowercase(Locale.US)
        // A blank title counts as missing, so the English sitelink is tried next.
        val chosen = links.optJSONObject("${l}wiki")?.optString("title")
            ?.takeIf { it.isNotBlank() }?.let { l to it }
            ?: links.optJSONObject("enwiki")?.optString("title")
                ?.takeIf { it.isNotBlank() }?.let { "en" to it }
        chosen
    }.getOrNull()

    /** Parsed lead extract, or null (no article / disambiguation). */
    fun parseSummary(body: String?, lang: String): Summary? = runCatching {
        val o = JSONObject(body ?: return null)
        // Disambiguation pages and empty extracts both give null, so callers get no summary rather
        // than an empty one.
        if (o.optString("type") == "disambiguation") return null
        val text = o.optString("extract").trim()
        if (text.isEmpty()) return null
        Summary(
            title = o.optString("title"), text = text,
            url = o.optJSONObject("content_urls")?.optJSONObject("mobile")
                ?.optString("page").orEmpty(), lang = lang,
        )
    }.getOrNull()

    suspend fun info(ctx: Context, lat: Double, lon: Double, lang: String): Info? = withContext(Dispatchers.IO) {
        // Rounding to three decimals lets nearby points share a cache key, so 48.85661 becomes
        // "48.857". Locale.US keeps the decimal point a dot.
        val la = "%.3f".format(Locale.US, lat)
        val lo = "%.3f".format(Locale.US, lon)
        parseNominatim(
            PlaceNet.cached(
                ctx, "nom_${la}_${lo}_$lang",
                "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&addressdetails=1&extratags=1&namedetails=0" +
                    "&accept-language=${PlaceNet.enc(lang)},en&lat=$la&lon=$lo"
            ).body, lat, lon
        )
    }

    suspend fun summary(ctx: Context, info: Info, lang: String): Summary? = withContext(Dispatchers.IO) {
        // Only the base language is kept, so "pt-BR" becomes "pt", and a blank value becomes "en".
        val l = lang.ifBlank { "en" }.lowercase(Locale.US).substringBefore('-')
        // 1) Wikidata sitelink in the wanted language, else English.
        val qid = info.wikidata
        // sitefilter asks for both the wanted wiki and enwiki in one request, and the cache key is
        // per language.
        val sl = if (qid.matches(Regex("Q\\d+")))
            sitelink(
                PlaceNet.cached(
                    ctx, "wd_${qid}_$l",
                    "https://www.wikidata.org/w/api.php?action=wbgetentities&format=json&props=sitelinks" +
                        "&ids=$qid&sitefilter=${l}wiki%7Cenwiki"
                ).body, qid, l
            )
        else null
        // 2) explicit OSM wikipedia tag. 3) city name as a title guess.
        val (wl, title) = sl ?: splitWiki(info.wikipedia)
            ?: info.city.takeIf { it.isNotBlank() }?.let { "en" to it }
            ?: return@withContext null
        // Spaces become underscores before encoding, so "New York" is requested as New_York. Any
        // "+" left by encoding becomes %20. The city-name guess always targets English Wikipedia.
        parseSummary(
            PlaceNet.cached(
                ctx, "wp_${wl}_$title",
                "https://$wl.wikipedia.org/api/rest_v1/page/summary/" +
                    PlaceNet.enc(title.replace(' ', '_')).replace("+", "%20")
            ).body, wl
        )
    }
}
