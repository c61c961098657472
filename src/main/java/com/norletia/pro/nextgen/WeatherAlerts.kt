package com.norletia.pro.nextgen

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Official government severe-weather alerts.
 *
 *  - India → NDMA SACHET national RSS feed, filtered to the chosen place.
 *  - US → National Weather Service active alerts for the location (point).
 *  - Listed European countries → MeteoAlarm country feed, filtered to the chosen place.
 *
 * Alerts are informational and shown only when they match the selected place.
 */
object WeatherAlerts {

    // MeteoAlarm feed slug per ISO country code.
    val meteoAlarmSlugs = mapOf(
        "AT" to "austria", "BE" to "belgium", "BA" to "bosnia-herzegovina", "BG" to "bulgaria",
        "HR" to "croatia", "CY" to "cyprus", "CZ" to "czechia", "DK" to "denmark", "EE" to "estonia",
        "FI" to "finland", "FR" to "france", "DE" to "germany", "GR" to "greece", "HU" to "hungary",
        "IS" to "iceland", "IE" to "ireland", "IL" to "israel", "IT" to "italy", "LV" to "latvia",
        "LT" to "lithuania", "LU" to "luxembourg", "MT" to "malta", "MD" to "moldova", "ME" to "montenegro",
        "NL" to "netherlands", "MK" to "republic-of-north-macedonia", "NO" to "norway", "PL" to "poland",
        "PT" to "portugal", "RO" to "romania", "RS" to "serbia", "SK" to "slovakia", "SI" to "slovenia",
        "ES" to "spain", "SE" to "sweden", "CH" to "switzerland", "GB" to "united-kingdom", "UA" to "ukraine",
    )
    const val NWS = "https://api.weather.gov/alerts/active?point="
    const val SACHET_RSS = "https://sachet.ndma.gov.in/cap_public_website/rss/rss_india.xml"
    const val METEOALARM = "https://feeds.meteoalarm.org/feeds/meteoalarm-legacy-atom-"

    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    const val ALERTS_TTL_MS = 15 * 60 * 1000L

    /**
     * Caps the number of per-item network requests for each SACHET refresh.
     */
    private const val MAX_CAP_FETCHES = 10

    data class Alert(
        val headline: String,
        val event: String,
        val severity: String,
        val authority: String,
        val expires: Long,
        val areaDesc: String,
        val description: String,
        val link: String,
        val source: String,
    )

    data class RssItem(val id: String, val title: String, val author: String, val link: String)

    /** Which source (if any) covers this country — the attribution to show. */
    fun sourceFor(countryCode: String): String? = when {
        countryCode.equals("IN", true) -> "NDMA SACHET (India)"
        countryCode.equals("US", true) -> "US National Weather Service"
        else -> if (meteoAlarmSlugs.containsKey(countryCode.uppercase(Locale.US))) "MeteoAlarm (EUMETNET)" else null
    }

    /** Active alerts for the place, highest severity first, de-duplicated. */
    fun forPlace(p: Weather.Place, now: Long = System.currentTimeMillis()): List<Alert> {
        val code = p.countryCode.uppercase(Locale.US)
        val raw = when (code) {
            "IN" -> sachet(p, now)
            "US" -> Weather.get(NWS + "%.4f,%.4f".format(Locale.US, p.lat, p.lon), accept = "application/geo+json")
                ?.let { parseNws(it, now) } ?: emptyList()
            else -> if (meteoAlarmSlugs.containsKey(code)) {
                Weather.get(METEOALARM + meteoAlarmSlugs[code], 15000)
                    ?.let { xml -> parseMeteoAlarm(xml, now).filter { areaMatches(it.areaDesc, it.headline, p) } }
                    ?: emptyList()
            } else {
                emptyList()
            }
        }
        // Sources can overlap; show each alert once (by headline).
        val seen = HashSet<String>()
        // Dedup ignores case, and the first occurrence wins.
        val deduped = raw.filter { seen.add(it.headline.lowercase()) }
        // The sort is stable. Unrecognised severities rank 0 and go last.
        return deduped.sortedByDescending { severityRank(it.severity) }
    }

    private fun sachet(place: Weather.Place, now: Long): List<Alert> {
        val xml = Weather.get(SACHET_RSS, 15000) ?: return emptyList()
        val items = parseSachetRss(xml)
        // Location keywords: district, the first part of the place name, and state.
        val keys = placeKeys(place)
        // With no usable keywords, return nothing rather than let every item through.
        if (keys.isEmpty()) return emptyList()
        // Titles are normalized before substring matching ("PurbaBardhaman"
        // → "purba bardhaman") so district keys match however the words were joined.
        val stateKey = norm(place.state)
        val stateWords = stateKey.split(' ')
        // This is only a coarse substring prefilter on title plus author. Each fetched CAP file is
        // checked again by areaMatches.
        val relevant = items.filter { norm(it.title + " " + it.author).let { hay -> keys.any { hay.contains(it) } } }
        // Items whose title contains a district/city key (not just the state)
        // come first; at most MAX_CAP_FETCHES CAP files are fetched and each is
        // verified against its areaDesc.
        val ordered = relevant
            .sortedBy { norm(it.title).let { t -> if (keys.any { k -> k != stateKey && k !in stateWords && t.contains(k) }) 0 else 1 } }
            .take(MAX_CAP_FETCHES)
        return ordered.mapNotNull { item ->
            val xmlAlert = Weather.get(item.link, 10000) ?: return@mapNotNull null
            val a = parseCap(xmlAlert, item.link, "NDMA SACHET", item.author) ?: return@mapNotNull null
            // Unlike the MeteoAlarm and NWS paths, an expiry of 0 (missing or unparseable) is not
            // later than now, so that CAP alert is dropped too.
            if (a.expires <= now) return@mapNotNull null
            if (!areaMatches(a.areaDesc, a.headline, place)) return@mapNotNull null
            a
        }
    }

    // Location-matching words too generic to identify a place ("North District",
    // "Kreis …") — they must not make an alert seem relevant.
    private val GENERIC = setOf("district", "city", "state", "kreis", "county",
        "region", "province", "municipality", "urban", "rural")

    /** Normalize for matching: split TitleCase/joined words ("PurbaBardhaman"
     *  → "Purba Bardhaman"), lowercase, strip punctuation. RSS compounds and
     *  CAP areaDesc values must compare equal however the words were joined. */
    fun norm(s: String): String = s
        .replace(Regex("(?<=\\p{Ll})(?=\\p{Lu})"), " ")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    /**
     * Keep an alert only when its area text (or the headline) contains a
     * specific location word of ours as whole words, or the area is a
     * whole-state entry ("Whole Assam"). Matching compares normalized text,
     * so "Murshidabad" does not match "Deoghar", and "Purba Bardhaman"
     * matches however the words were joined.
     */
    fun areaMatches(areaDesc: String, headline: String, p: Weather.Place): Boolean {
        val area = norm(areaDesc); val head = norm(headline)
        // "Kolkata, West Bengal" gives the key "kolkata". Keys shorter than 3 letters or generic
        // words are ignored.
        val specific = listOf(p.district, p.name.substringBefore(','))
            .map(::norm)
            .filter { it.length >= 3 && it !in GENERIC }.distinct()
        if (specific.any { k -> hasWord(area, k) || hasWord(head, k) }) return true
        val state = norm(p.state)
        // A state-only match counts only when the whole area is a state-wide phrase, for example
        // "whole assam". A district area that merely mentions the state does not count.
        return state.isNotBlank() && (area == state || area == "whole $state" ||
            area == "entire $state" || area == "all districts of $state")
    }

    /** `needle` as a whole-word sequence inside space-normalized `hay`. */
    private fun hasWord(hay: String, needle: String): Boolean =
        Regex("(^| )" + Regex.escape(needle) + "( |$)").containsMatchIn(hay)

    /**
     * Location keywords for RSS matching: the normalized district, place name
     * and state, plus their single words of at least five letters, without
     * generic words.
     */
    fun placeKeys(p: Weather.Place): List<String> =
        (listOf(p.district, p.name.substringBefore(',')) + p.state)
            .map { norm(it) }
            .flatMap { n -> listOf(n) + n.split(' ').filter { it.length >= 5 && it !in GENERIC } }
            .filter { it.length >= 3 && it !in GENERIC }
            .distinct()

    // MeteoAlarm ---------------------------------------------------------------

    fun parseMeteoAlarm(xml: String, now: Long = System.currentTimeMillis()): List<Alert> {
        return Regex("""<entry>(.*?)</entry>""", RegexOption.DOT_MATCHES_ALL).findAll(xml).mapNotNull { m ->
            val e = m.groupValues[1]
            val status = tag(e, "status")
            // A blank status is accepted. Only an explicit non-"Actual" status, such as Test or
            // Exercise, is skipped.
            if (status.isNotBlank() && !status.equals("Actual", true)) return@mapNotNull null
            val exp = parseIso(tag(e, "expires"))
            // An expiry of 0 (missing or unparseable) keeps the entry, so only an expiry known to
            // be in the past drops it.
            if (exp in 1 until now) return@mapNotNull null
            // Only a meteoalarm.org geocode link is used. Otherwise the link falls back to the
            // site home page.
            val link = Regex("""<link title="[^"]*" href="(https://meteoalarm\.org\?geocode=[^"]+)"""")
                .find(e)?.groupValues?.get(1)?.let(::unescape) ?: "https://meteoalarm.org"
            Alert(
                headline = tag(e, "title"),
                event = tag(e, "event"),
                severity = tag(e, "severity").ifBlank { "Unknown" },
                authority = "National weather service via MeteoAlarm",
                expires = exp,
                areaDesc = tag(e, "areaDesc"),
                description = "",
                link = link, source = "MeteoAlarm (EUMETNET)",
            )
        }.toList()
    }

    // NWS -------------------------------------------------------------------

    fun parseNws(json: String, now: Long = System.currentTimeMillis()): List<Alert> {
        val features = JSONObject(json).optJSONArray("features") ?: return emptyList()
        val out = mutableListOf<Alert>()
        for (i in 0 until features.length()) {
            val p = features.optJSONObject(i)?.optJSONObject("properties") ?: continue
            // A missing status defaults to "Actual".
            if (!p.optString("status", "Actual").equals("Actual", true)) continue
            // Prefer "ends" over "expires". org.json's optString returns the text "null" for a
            // JSON null, so that string is treated as absent as well.
            val exp = parseIso(p.optString("ends").takeIf { it.isNotBlank() && it != "null" } ?: p.optString("expires"))
            if (exp in 1 until now) continue
            out += Alert(
                headline = p.optString("headline").ifBlank { p.optString("event") },
                event = p.optString("event"),
                severity = p.optString("severity", "Unknown"),
                authority = p.optString("senderName", "National Weather Service"),
                expires = exp,
                areaDesc = p.optString("areaDesc"),
                description = p.optString("description"),
                link = p.optString("@id").ifBlank { "https://www.weather.gov" },
                source = "US National Weather Service",
            )
        }
        return out
    }

    // XML helpers -------------------------------------------------------------

    private fun unescape(s: String): String = s
        .replace("<![CDATA[", "").replace("]]>", "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&")
        .trim()

    private fun tag(xml: String, name: String): String {
        // Matches the first occurrence only, with or without the cap: prefix and with any
        // attributes. A missing tag yields "".
        val re = Regex("<(?:cap:)?$name(?:\\s[^>]*)?>(.*?)</(?:cap:)?$name>", RegexOption.DOT_MATCHES_ALL)
        return re.find(xml)?.groupValues?.get(1)?.let(::unescape) ?: ""
    }

    fun parseSachetRss(xml: String): List<RssItem> =
        Regex("""<item>(.*?)</item>""", RegexOption.DOT_MATCHES_ALL).findAll(xml).mapNotNull { m ->
            val body = m.groupValues[1]
            val link = tag(body, "link")
            // Only https links are kept, because each link is fetched later as a CAP file.
            if (!link.startsWith("https://")) return@mapNotNull null
            val authorRaw = tag(body, "author")  // "Gauhati Meteorological Centre (IMD)"
            // Keeps the text in parentheses, for example "IMD". Without parentheses the whole
            // author text is used.
            val authority = Regex("\\(([^)]*)\\)").find(authorRaw)?.groupValues?.get(1) ?: authorRaw
            RssItem(tag(body, "guid"), tag(body, "title"), authority, link)
        }.toList()

    fun parseIso(s: String): Long = try {
        val clean = s.trim()
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")   // +05:30 -> +0530
            .replace(Regex("Z$"), "+0000")
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        iso.parse(clean)?.time ?: 0L
    } catch (_: Exception) { 0L }

    fun parseCap(xml: String, link: String, source: String, authorityFallback: String = ""): Alert? {
        // A cheap guard against pages that are not CAP before any regex parsing.
        if (!xml.contains("alert")) return null
        val status = tag(xml, "status")
        if (status.isNotBlank() && !status.equals("Actual", true)) return null
        // Use the first info block whose language starts with "en", otherwise the first block.
        // With no info block there is no alert.
        val info = Regex("<(?:cap:)?info>(.*?)</(?:cap:)?info>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
            .map { it.groupValues[1] }.toList().let { blocks ->
                blocks.firstOrNull { tag(it, "language").lowercase(Locale.ROOT).startsWith("en") } ?: blocks.firstOrNull()
            } ?: return null
        val headline = tag(info, "headline").ifBlank { tag(info, "event") }
        // With no headline and no event there is nothing to show, so no alert is made.
        if (headline.isBlank()) return null
        val areas = Regex("<(?:cap:)?areaDesc>(.*?)</(?:cap:)?areaDesc>", RegexOption.DOT_MATCHES_ALL)
            .findAll(info).map { unescape(it.groupValues[1]) }.toList()
        return Alert(
            headline = headline,
            event = tag(info, "event"),
            severity = tag(info, "severity").ifBlank { "Unknown" },
            authority = tag(info, "senderName").ifBlank { authorityFallback.ifBlank { tag(xml, "sender") } },
            expires = parseIso(tag(info, "expires")),
            areaDesc = areas.joinToString("; "),
            description = tag(info, "description"),
            link = link,
            source = source,
        )
    }

    /**
     * Follows the CAP severity levels, case-insensitive.
     */
    fun severityRank(s: String): Int = when (s.lowercase(Locale.ROOT)) {
        "extreme" -> 4; "severe" -> 3; "moderate" -> 2; "minor" -> 1; else -> 0
    }

    /**
     * Opaque ARGB values. Any other severity gets the fallback colour.
     */
    fun severityColor(s: String): Long = when (s.lowercase(Locale.ROOT)) {
        "extreme" -> 0xFFB71C1CL
        "severe" -> 0xFFE65100L
        "moderate" -> 0xFFF9A825L
        "minor" -> 0xFF689F38L
        else -> 0xFF607D8BL
    }
}
