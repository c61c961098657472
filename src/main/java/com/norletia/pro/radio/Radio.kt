package com.norletia.pro.radio

import android.content.Context
import com.norletia.pro.music.MusicEngine
import com.norletia.pro.music.Track
import com.norletia.pro.music.resolveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Collections

/**
 * Internet radio via the radio-browser.info directory. The list of live
 * mirrors is discovered automatically, so the tab survives any single
 * mirror outage.
 *
 * A region filter groups stations by country code. Offline, it serves the
 * last results it fetched for the same filter.
 */
object Radio {

    data class Station(
        val id: String, val name: String, val url: String,
        val logo: String?, val tags: List<String>,
        val country: String, val countryCode: String, val state: String,
        val language: String, val votes: Int, val clicks: Int,
        val bitrate: Int, val codec: String,
        /** The stream URL as the directory lists it ("url"), before its own resolving. */
        val raw: String = ""
    )

    enum class Sort(val label: String, val api: String) {
        POPULAR("Popularity", "clickcount"),
        VOTES("Votes", "votes"),
        BITRATE("Bitrate", "bitrate"),
        NAME("Name", "name")
    }

    /** Country codes grouped into regions, in picking order. */
    val REGIONS: Map<String, Set<String>> = linkedMapOf(
        "South Asia" to setOf("IN", "BD", "PK", "NP", "LK", "BT", "MV", "AF"),
        "East & SE Asia" to setOf(
            "CN", "JP", "KR", "TW", "HK", "SG", "MY", "TH", "ID", "PH", "VN", "MM", "KH", "LA"
        ),
        "Middle East" to setOf(
            "AE", "SA", "QA", "KW", "OM", "BH", "IR", "IQ", "IL", "JO", "LB", "TR", "SY", "YE"
        ),
        // Western & Eastern Europe and Russia/CIS in one bucket; the filter
        // is for narrowing, not for being geographically exact.
        "Europe" to setOf(
            "GB", "IE", "FR", "DE", "NL", "BE", "LU", "CH", "AT", "IT", "ES",
            "PT", "GR", "PL", "CZ", "SK", "HU", "RO", "BG", "RS", "HR", "SI",
            "DK", "NO", "SE", "FI", "IS", "EE", "LV", "LT", "UA", "BY", "RU",
            "MD", "AL", "MK", "BA", "ME", "CY", "MT"
        ),
        "North America" to setOf("US", "CA", "MX"),
        "Latin America" to setOf(
            "BR", "AR", "CL", "CO", "PE", "VE", "EC", "BO", "PY", "UY",
            "CU", "DO", "GT", "HN", "CR", "PA", "SV", "NI", "PR", "JM"
        ),
        "Africa" to setOf(
            "NG", "ZA", "KE", "EG", "MA", "DZ", "TN", "GH", "ET",
            "TZ", "UG", "SN", "CM", "CI", "ZW", "ZM"
        ),
        "Oceania" to setOf("AU", "NZ", "FJ", "PG")
    )

    val INDIAN_STATES = listOf(
        "West Bengal", "Assam", "Bihar", "Odisha", "Jharkhand", "Tripura",
        "Delhi", "Maharashtra", "Karnataka", "Tamil Nadu", "Kerala",
        "Telangana", "Andhra Pradesh", "Gujarat", "Rajasthan", "Punjab",
        "Uttar Pradesh", "Madhya Pradesh", "Haryana", "Goa"
    )

    val TAGS = listOf(
        "bengali", "bollywood", "hindi", "news", "music", "devotional", "classical",
        "pop", "rock", "jazz", "talk", "sports", "religious", "folk",
        "rabindra sangeet", "edm", "lofi", "oldies"
    )

    val LANGUAGES = listOf(
        "bengali", "hindi", "english", "assamese", "odia", "tamil",
        "telugu", "malayalam", "kannada", "marathi", "gujarati", "punjabi",
        "urdu", "nepali", "arabic", "spanish", "french", "german"
    )

    data class Filter(
        val query: String = "",
        val countryCode: String? = null,
        val state: String? = null,
        val language: String? = null,
        val tag: String? = null,
        /** A key of [REGIONS] — applied client-side. */
        val region: String? = null,
        val sort: Sort = Sort.POPULAR,
        val minBitrate: Int = 0,
        /** Show only favourites. */
        val favouritesOnly: Boolean = false,
        /** Show only the recently played list. */
        val recentOnly: Boolean = false,
        /** Show only what the directory answers now, never the cached list. */
        val onlineOnly: Boolean = false,
        /** A directory-wide ranking that overrides [sort]'s order. */
        val preset: Preset? = null
    ) {
        enum class Preset(val api: String) { TOP_CLICK_ALLTIME("clickcount"), TOP_VOTE("votes"), RECENTLY_CHANGED("lastchangetime") }
    }

    private val STATIC_MIRRORS = listOf(
        "de1.api.radio-browser.info", "de2.api.radio-browser.info",
        "fi1.api.radio-browser.info", "nl1.api.radio-browser.info",
        "at1.api.radio-browser.info"
    )
    @Volatile private var mirrors: List<String> = STATIC_MIRRORS
    @Volatile private var mirrorsResolved = false

    fun parse(json: String): List<Station> {
        return try {
            // Malformed JSON of any kind yields an empty list rather than an exception; non-object
            // entries and rejected stations are skipped.
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun fromJson(o: JSONObject): Station? {
        val streamUrl = o.optString("url_resolved").ifBlank { o.optString("url") }
        // Accepts both http and https stream URLs; anything else, including a blank value, drops
        // the station.
        if (!streamUrl.startsWith("http")) return null
        // A missing lastcheckok counts as healthy, so stations saved by toJson (which never writes
        // that field) still load back.
        if (o.optInt("lastcheckok", 1) == 0) return null
        // Without a uuid the stream URL doubles as the id, so favourites and the dead set still
        // have a stable key.
        val id = o.optString("stationuuid").ifBlank { streamUrl }
        // The return here leaves fromJson, so a station with a blank name yields null.
        val name = o.optString("name").trim().ifBlank { return null }
        return Station(
            id = id, name = name, url = streamUrl,
            logo = o.optString("favicon").takeIf { it.startsWith("http") },
            tags = o.optString("tags").split(',')
                .map { it.trim().lowercase() }.filter { it.isNotEmpty() }.take(8),
            country = o.optString("country"),
            countryCode = o.optString("countrycode").uppercase(),
            state = o.optString("state"),
            language = o.optString("language"),
            votes = o.optInt("votes"),
            clicks = o.optInt("clickcount"),
            bitrate = o.optInt("bitrate"),
            codec = o.optString("codec"),
            raw = o.optString("url")
        )
    }

    /** Stations are persisted with the API's own JSON field names. */
    fun toJson(s: Station): JSONObject = JSONObject()
        .put("stationuuid", s.id).put("name", s.name)
        .put("url_resolved", s.url).put("favicon", s.logo ?: "")
        .put("tags", s.tags.joinToString(","))
        .put("country", s.country).put("countrycode", s.countryCode)
        .put("state", s.state).put("language", s.language)
        .put("votes", s.votes).put("clickcount", s.clicks)
        .put("bitrate", s.bitrate).put("codec", s.codec).put("url", s.raw)

    /** Ranking for region-first sorting: West Bengal, then India, then South Asia. */
    fun priority(s: Station): Int = when {
        // Case-insensitive, so "West Bengal" and "WEST BENGAL" both rank highest.
        s.countryCode == "IN" && s.state.contains("bengal", true) -> 3
        s.countryCode == "IN" -> 2
        s.countryCode in REGIONS.getValue("South Asia") -> 1
        else -> 0
    }

    /**
     * Drops dead, low-bitrate and out-of-region stations, removes duplicates
     * (same name on the same host) and sorts by the filter's order.
     */
    fun arrange(list: List<Station>, f: Filter, deadIds: Set<String>, regionFirst: Boolean): List<Station> {
        val seen = HashSet<String>()
        val kept = list.filter { st ->
            st.id !in deadIds && st.bitrate >= f.minBitrate &&
                (f.region == null || st.countryCode in (REGIONS[f.region] ?: emptySet()))
        }.filter { st ->
            val key = st.name.lowercase().replace(Regex("[^a-z0-9]"), "").ifEmpty { st.name.lowercase() }
            // An unparseable URL gives an empty host, so such stations are deduplicated by name
            // alone.
            val host = try { URI(st.url).host } catch (e: Throwable) { "" }
            // add returns false for a key already seen, so only the first station in input order
            // survives. Sorting comes afterwards, so the input order decides which copy wins.
            // Example: "BBC Radio 1!" and "bbc radio 1" on the same host share the key
            // "bbcradio1|host".
            seen.add("$key|$host")
        }
        val order: Comparator<Station> = when (f.sort) {
            Sort.POPULAR -> compareByDescending { it.clicks }
            Sort.VOTES -> compareByDescending { it.votes }
            Sort.BITRATE -> compareByDescending { it.bitrate }
            Sort.NAME -> compareBy { it.name.lowercase() }
        }
        // With regionFirst the priority rank beats the chosen order, so a West Bengal station with
        // 10 clicks still lands above a worldwide one with 1000.
        return kept.sortedWith(
            if (regionFirst) compareByDescending<Station> { priority(it) }.then(order) else order
        )
    }

    fun searchPath(f: Filter, limit: Int, offset: Int): String {
        // reverse is true for every sort but NAME, so counts come back highest first and names
        // alphabetically.
        val q = mutableListOf(
            "hidebroken=true", "limit=$limit", "offset=$offset",
            "order=${f.preset?.api ?: f.sort.api}", "reverse=${f.preset != null || f.sort != Sort.NAME}"
        )
        if (f.query.isNotBlank()) q += "name=${encodeParam(f.query.trim())}"
        f.countryCode?.let { q += "countrycode=$it" }
        f.state?.let { q += "state=${encodeParam(it)}" }
        // languageExact travels in the same entry, so it is only sent when a language is set.
        f.language?.let { q += "language=${encodeParam(it)}&languageExact=false" }
        f.tag?.let { q += "tag=${encodeParam(it)}" }
        if (f.minBitrate > 0) q += "bitrateMin=${f.minBitrate}"
        return "/json/stations/search?" + q.joinToString("&")
    }

    /** URL-encode a query value so names with spaces/& filter exactly. */
    private fun encodeParam(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    private fun get(host: String, path: String): String? = try {
        val conn = URL("https://$host$path").openConnection() as HttpURLConnection
        conn.connectTimeout = 7000
        conn.readTimeout = 12000
        conn.setRequestProperty("User-Agent", "NorletiaPro/3.6.0")
        try {
            // Any status other than 200 yields null, which lets api move on to the next mirror.
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            conn.disconnect()
        }
    } catch (e: Throwable) {
        null
    }

    /** Fetch the live mirror list once; the static list stays if that fails. */
    private fun resolveMirrors() {
        if (mirrorsResolved) return
        // Set before the fetch, so the lookup is tried at most once per process, even when it
        // fails.
        mirrorsResolved = true
        try {
            val body = get("all.api.radio-browser.info", "/json/servers") ?: return
            val arr = JSONArray(body)
            val names = (0 until arr.length()).mapNotNull {
                arr.optJSONObject(it)?.optString("name")?.takeIf { n -> n.endsWith("radio-browser.info") }
            }.distinct().shuffled()
            // Live mirrors come first and the static ones follow as a fallback, with no host
            // listed twice.
            if (names.isNotEmpty()) mirrors = names + STATIC_MIRRORS.filterNot { it in names }
        } catch (e: Throwable) {
            // Keep the current list.
        }
    }

    private fun api(path: String): String? {
        resolveMirrors()
        for (host in mirrors) {
            val body = get(host, path)
            if (body != null) {
                // Remember the mirror that worked so the next calls start there.
                if (mirrors.firstOrNull() != host) mirrors = listOf(host) + mirrors.filterNot { it == host }
                return body
            }
        }
        return null
    }

    /**
     * Fetch stations for a filter. With no query, country, state, language,
     * tag or region it does a broad multi-query pull (West Bengal → India →
     * worldwide) and region-prioritises. Falls back to cached results
     * offline. Returns (stations, fromCache).
     */
    suspend fun load(ctx: Context, f: Filter, offset: Int = 0): Pair<List<Station>, Boolean> =
        withContext(Dispatchers.IO) {
            initPrefs(ctx)
            if (f.favouritesOnly) {
                return@withContext arrange(_favs.value, f.copy(minBitrate = f.minBitrate), dead, false) to false
            }
            // Recents are returned as stored, without dead-station or bitrate filtering.
            if (f.recentOnly) return@withContext _recent.value to false
            val broad = f.query.isBlank() && f.countryCode == null && f.state == null &&
                f.language == null && f.tag == null && f.region == null && f.preset == null
            // The three-way pull runs only for the first page. Later pages use a single paged
            // query, because an offset cannot be split across the three lists.
            val fetched = if (broad && offset == 0) {
                listOf(
                    Filter(countryCode = "IN", state = "West Bengal", sort = f.sort),
                    Filter(countryCode = "IN", sort = f.sort),
                    Filter(sort = f.sort)
                ).flatMap { parse(api(searchPath(it.copy(minBitrate = f.minBitrate), 150, 0)) ?: "[]") }
            } else {
                parse(api(searchPath(f, 200, offset)) ?: "[]")
            }
            val p = ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE)
            // The key is built with limit 0, so it depends only on the filter and offset. The
            // broad (150) and paged (200) requests for the same filter therefore share one entry.
            val key = "cache_" + searchPath(f, 0, offset).hashCode()
            if (fetched.isNotEmpty()) {
                // At most 400 stations are cached per key.
                val arr = JSONArray().also { a -> fetched.take(400).forEach { a.put(toJson(it)) } }
                p.edit().putString(key, arr.toString()).apply()
                arrange(fetched, f, dead, broad) to false
            } else if (f.onlineOnly) {
                emptyList<Station>() to false
            } else {
                // An empty result, whether offline or a search with no matches, falls back to the
                // cached list, and the pair is flagged as coming from cache.
                arrange(parse(p.getString(key, "[]") ?: "[]"), f, dead, broad) to true
            }
        }

    fun initPrefs(ctx: Context) {
        // Only the first call reads preferences; later calls with any context return at once.
        if (prefsLoaded) return
        prefsLoaded = true
        val p = ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE)
        _favs.value = parse(p.getString("favs", "[]") ?: "[]")
        _recent.value = parse(p.getString("recent", "[]") ?: "[]")
        dead.addAll(p.getStringSet("dead", emptySet()) ?: emptySet())
    }

    @Volatile private var prefsLoaded = false

    /** Station ids that failed to stream before (local graveyard). */
    private val dead = Collections.synchronizedSet(HashSet<String>())

    /** Live favourites/recents so the UI updates the moment they change. */
    private val _favs = MutableStateFlow<List<Station>>(emptyList())
    val favourites: StateFlow<List<Station>> = _favs.asStateFlow()
    private val _recent = MutableStateFlow<List<Station>>(emptyList())
    val recents: StateFlow<List<Station>> = _recent.asStateFlow()

    private fun save(ctx: Context, k: String, l: List<Station>) {
        val arr = JSONArray().also { a -> l.forEach { a.put(toJson(it)) } }
        ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE)
            .edit().putString(k, arr.toString()).apply()
    }

    fun toggleFavourite(ctx: Context, s: Station) {
        val cur = _favs.value
        // Toggling adds new favourites at the front and removes existing ones by id.
        _favs.value = if (cur.any { it.id == s.id }) cur.filterNot { it.id == s.id }
        else listOf(s) + cur
        save(ctx, "favs", _favs.value)
    }

    fun markDead(ctx: Context, id: String) {
        dead.add(id)
        val p = ctx.getSharedPreferences("norletia_radio", Context.MODE_PRIVATE)
        // The persisted dead set is capped at 2000 ids; the in-memory set keeps growing for the
        // session.
        p.edit().putStringSet("dead", HashSet(dead).let { if (it.size > 2000) it.take(2000).toSet() else it }).apply()
    }

    fun isDead(id: String) = id in dead

    /** The station's playable stream when its URL is a .m3u/.pls playlist (paired with true); null when the URL plays as is. */
    suspend fun resolve(s: Station): Pair<String, Boolean>? = withContext(Dispatchers.IO) {
        resolveStream(s.url).takeIf { it != s.url }?.let { it to true }
    }

    /**
     * Play a station through the music engine's queue, followed by up to 29
     * live stations after it in [list].
     */
    fun play(ctx: Context, s: Station, list: List<Station>) {
        // A station missing from the list gives index 0, so the queue then starts from the list's
        // head.
        val idx = list.indexOfFirst { it.id == s.id }.coerceAtLeast(0)
        val pool = if (list.isNotEmpty()) list.drop(idx).take(30) else listOf(s)
        // The station the user picked stays in the queue even if it was marked dead; only the
        // stations after it are skipped.
        val queue = pool.filterNot { isDead(it.id) && it.id != s.id }
        // Recents hold at most 30 entries, newest first, with the chosen station moved up rather
        // than repeated.
        _recent.value = (listOf(s) + _recent.value.filterNot { it.id == s.id }).take(30)
        save(ctx, "recent", _recent.value)
        // Keyed by stream URL because each Track's id is that URL.
        RadioPlayback.current = queue.associateBy { it.url }
        MusicEngine.playQueue(ctx, queue.map { st ->
            Track(
                uri = st.url, title = st.name,
                artist = listOf(st.state, st.country).filter { it.isNotBlank() }
                    .joinToString(", ").ifBlank { "Radio" } + " · Radio",
                artUrl = st.logo ?: ""
            )
        }, 0)
    }
}

/** Plays [s] from [url] (its resolved stream when [resolved]) through the station queue of [Radio.play], the stations after it in [list] next. */
internal fun MusicEngine.playRadioStation(ctx: Context, s: Radio.Station, url: String, resolved: Boolean, list: List<Radio.Station>) {
    val st = if (resolved) s.copy(url = url) else s
    Radio.play(ctx, st, list.map { if (it.id == st.id) st else it })
}
