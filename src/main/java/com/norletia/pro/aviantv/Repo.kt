/*
 * Keeps the app's channel catalogue and the user's viewing state. load runs on Bg.loader and calls
 * initPrefs once. It then shows a cached index if there is one, and downloads a new one through
 * Sources.merge when the cache is missing, forced or older than TTL. download can hand over
 * partial indexes while the merge runs. publish layers channels parsed from saved M3U playlists
 * over the base index and pushes the result into state. apply and streamOrder turn a published
 * index into the filtered, sorted rows and the feed order the player tries. Favourites, recents,
 * play counts and the dead-stream and dead-channel marks live in memory and are written to
 * SharedPreferences whenever they change.
 */
package com.norletia.pro.aviantv

import android.content.Context
import android.content.SharedPreferences
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Channel repository.
 *
 * Downloads the channel index via [Sources.merge], caches it on disk, filters and sorts it, and
 * keeps the user's playlists, favourites, history and the dead-stream/dead-channel ledgers
 * (the latter in SharedPreferences).
 */
object Repo {
    /**
     * Must be assigned before anything touches files or preferences, because dir() and the lazy
     * prefs both read it. Reading it unset throws UninitializedPropertyAccessException.
     */
    lateinit var app: Context
    /**
     * One OkHttp client, built on first use and shared by fetchOnce and fetchText.
     */
    val http by lazy { OkHttpClient.Builder().build() }
    /** Channels parsed from the user's M3U playlists; merged into the published index. */
    private var plCache: List<Channel>? = null

    /**
     * The catalogue lifecycle as the UI sees it. Loading carries download progress text, Ready
     * carries the published index and an optional note, and Failed is set only when load has no
     * base index to fall back on.
     */
    sealed class State {
        data class Loading(val step: String) : State()
        data class Ready(val idx: Index, val note: String? = null) : State()
        data class Failed(val msg: String) : State()
        object Idle : State()
    }

    /**
     * Starts Idle. publish sets it to Ready, download progress inside load sets it to Loading, and
     * load sets it to Failed.
     */
    val state = MutableStateFlow<State>(State.Idle)
    val tick = MutableStateFlow(0)   // bumped when favourites / history / playlists / dead marks change

    const val API = "https://iptv-org.github.io/api/"
    const val SRC_IPTV = ""
    const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    /**
     * Holds only the cache or download result. publish adds the playlist channels on every call,
     * so base itself never contains them.
     */
    internal var base: Index? = null           // full index, before filters
    private var inited = false                 // prefs read yet?
    /**
     * 12 hours in milliseconds (12 × 3,600,000 = 43,200,000). load skips the download while the
     * cached index's builtAt is younger than this.
     */
    const val TTL = 12 * 3600_000L

    /**
     * toggleFav replaces this with a new set each time and never mutates it in place.
     */
    var favourites: Set<String> = emptySet()
        private set
    /**
     * Most recent first. played caps it at 60 entries.
     */
    var recents: List<String> = emptyList()
        private set
    /**
     * Channel id mapped to its play count. Filled by initPrefs and incremented by played, which
     * persists only the 500 highest counts.
     */
    val plays = HashMap<String, Int>()
    // Channel id → when the channel last failed as a whole. Survives restarts; DEAD_TTL bounds it.
    private val deadChannels = ConcurrentHashMap<String, Long>()

    /** The play-queue we browsed from (for channel up/down). Set by the UI. Channels, not rows. */
    var queue: List<Channel> = emptyList()

    // ── Filtering / search / sort ───────────────────────────────────────────────────────────
    private val MARKS = Regex("")
    /**
     * Lowercases with Locale.ROOT, decomposes to NFD, then strips MARKS matches. Both query terms
     * and country names pass through here, so they compare in the same form.
     */
    fun norm(s: String) =
        MARKS.replace(Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD), "")

    /**
     * Filters, then sorts, then optionally moves dead channels to the end. A null filter field
     * places no restriction on that attribute.
     */
    fun apply(idx: Index, f: Filter, hideDead: Boolean): List<Channel> {
        // Blank pieces are dropped, so a blank query gives an empty list and text matching is
        // skipped entirely.
        val q = norm(f.query.trim()).split(*charArrayOf()).filter { it.isNotBlank() }
        // Takes one snapshot of favourites, which both the favOnly filter and Sort.FAV use.
        val favs = favourites
        val now = System.currentTimeMillis()
        // Memoise per-country name normalisation for this pass; a code maps to a single name.
        val cnName = HashMap<String, String>()
        val rows = ArrayList<Channel>()
        for (c in idx.channels) {
            // Keeps only ids found in the favourites snapshot.
            if (f.favOnly && c.id !in favs) continue
            if (f.country != null && c.country != f.country) continue
            // Category and language filters test membership in the channel's lists, not equality.
            if (f.category != null && f.category !in c.categories) continue
            if (f.language != null && f.language !in c.languages) continue
            // `source` selects by origin; `audio` by which track the stream carries
            // (or "multi" for any extra dub).
            if (f.source != null && c.source != f.source) continue
            // "multi" asks Health.multiAudio whether the channel has more than one track. Any
            // other value asks Health.hasLang for that code.
            if (f.audio != null && (if (f.audio == "multi") !Health.multiAudio(c) else !Health.hasLang(c, f.audio))) continue
            if (q.isNotEmpty()) {
                val stored = c.country
                // Caches the normalised country name per code for this pass. A code missing from
                // countryBy normalises an empty name.
                val cn = cnName.getOrPut(stored) { norm(idx.countryBy[stored]?.name ?: "") }
                // Every term must be found, either in c.hay or in the channel's normalised country
                // name, or the channel is dropped.
                val okAll = q.all { t -> t in c.hay || t in cn }
                if (!okAll) continue
            }
            rows += c
        }
        // Maps an id to its position in recents, so 0 is the most recently played.
        val recentRank = recents.withIndex().associate { (i, id) -> id to i }
        val listed: List<Channel> = when (f.sort) {
            // Uses plain String order, which is case-sensitive. The COUNTRY, LANGUAGE and CATEGORY
            // sorts compare normalised names instead.
            Sort.AZ -> rows.sortedWith(compareBy { it.name })
            Sort.ZA -> rows.sortedByDescending { it.name }
            Sort.COUNTRY -> rows.sortedWith(compareBy({ norm(idx.countryBy[it.country]?.name ?: "") }, { it.name }))
            // The key is the name of the channel's first language, found by a linear search of
            // idx.languages. CATEGORY below does the same with the first category.
            Sort.LANGUAGE -> rows.sortedWith(compareBy({ c -> norm(idx.languages.firstOrNull { it.code == c.languages.firstOrNull() }?.name ?: "") }, { it.name }))
            Sort.CATEGORY -> rows.sortedWith(compareBy({ c -> norm(idx.categories.firstOrNull { it.code == c.categories.firstOrNull() }?.name ?: "") }, { it.name }))
            // Not-yet-loaded history (recentRank empty) ⇒ fall back to name order, not all-tied.
            Sort.RECENT -> rows.sortedWith(compareBy({ recentRank[it.id] ?: Int.MAX_VALUE }, { it.name }))
            // false sorts before true, so favourites come first and each group is ordered by name.
            Sort.FAV -> rows.sortedWith(compareBy({ it.id !in favs }, { it.name }))
            // More plays first. A channel never played counts as 0.
            Sort.POPULAR -> rows.sortedWith(compareByDescending<Channel> { plays[it.id] ?: 0 }.thenBy { it.name })
            // Channels with more feeds first.
            Sort.STREAMS -> rows.sortedWith(compareByDescending<Channel> { it.streams.size }.thenBy { it.name })
            // Takes the year as the text before the first '-': "1998-05-01" gives 1998. A null or
            // unparsable date gives Int.MIN_VALUE, which puts the channel last in this descending
            // order.
            Sort.NEWEST -> rows.sortedWith(compareByDescending<Channel> { it.launched?.substringBefore('-')?.toIntOrNull() ?: Int.MIN_VALUE }.thenBy { it.name })
        }
        // sortedBy is stable, so live and dead channels each keep the order chosen above. Only
        // membership in the group changes.
        return if (hideDead) listed.sortedBy { if (isDeadChannel(it)) 1 else 0 } else listed
    }

    /**
     * Reliability order for a channel's feeds: known-dead last, untried after live. Ties are
     * broken by whatever the playlist itself declared — declared resolution, then any listed
     * variant — so the best formats are attempted first rather than list order being luck.
     */
    fun streamOrder(c: Channel): List<com.norletia.pro.aviantv.Stream> {
        // One timestamp for the whole sort, so every stream's rank is measured against the same
        // moment.
        val now = System.currentTimeMillis()
        // Sort keys in order: streamRank ascending, declared quality descending (negated), streams
        // whose labels mention hdr while their quality text does not (key 0 before 1), then more
        // labels first. With equal rank, "1080p" comes before "720p".
        return c.streams.sortedWith(
            compareBy<com.norletia.pro.aviantv.Stream>(
                { streamRank(now, it) },
                { -streamQuality(it) },
                { if (it.labels.any { l -> "hdr" in l.lowercase() } && "hdr" !in (it.quality ?: "").lowercase()) 0 else 1 },
                { -it.labels.size },
            ),
        )
    }

    // ── Remote loading ──────────────────────────────────────────────────────────────────────
    /** A raw channel record as read from the API. */
    class Raw(
        val id: String, val name: String, val country: String, val cats: List<String>,
        val nsfw: Boolean, val closed: Boolean, val network: String?,
        val alt: List<String>, val launched: String?,
    )

    /** Reads a string or number as text; null for JSON null, anything else is skipped. */
    private fun JsonReader.str(): String? {
        /**
         * JSON null is consumed and becomes null. Objects, arrays and booleans are skipped and
         * also become null.
         */
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        if (peek() != JsonToken.STRING && peek() != JsonToken.NUMBER) {
            skipValue()
            return null
        }
        /**
         * Number tokens come back as their text, for example 12 as "12".
         */
        return nextString()
    }

    private fun JsonReader.bool(): Boolean = when (peek()) {
        JsonToken.BOOLEAN -> nextBoolean()
        else -> {
            skipValue()
            false
        }
    }

    /**
     * Anything that is not an array is skipped and gives an empty list. Elements for which str
     * returns null are dropped.
     */
    private fun JsonReader.strings(): List<String> {
        if (peek() != JsonToken.BEGIN_ARRAY) {
            skipValue()
            return emptyList()
        }
        val out = ArrayList<String>(2)
        beginArray()
        while (hasNext()) {
            str()?.let { out += it }
        }
        endArray()
        return out
    }

    /**
     * Walk a top-level JSON array of objects, handing each object's fields to [f]'s [JsonReader].
     * Records are parsed one at a time off the stream.
     */
    private inline fun Reader.objects(f: (JsonReader) -> Unit) {
        JsonReader(this).use { r ->
            r.beginArray()
            while (r.hasNext()) {
                r.beginObject()
                f(r)
                r.endObject()
            }
            r.endArray()
        }
    }

    private fun <T> fetch(name: String, parse: (Reader) -> T): T {
        var last: IOException? = null
        repeat(3) { i ->
            try { return fetchOnce(name, parse) } catch (e: IOException) { last = e; Log.w("NorletiaTV", "fetch " + name + "" + (i + 1) + ": " + e); Thread.sleep(1500L * (i + 1)) }
        }
        throw last!!
    }

    private fun <T> fetchOnce(name: String, parse: (Reader) -> T): T =
        http.newCall(Request.Builder().url(API + name).header("User-Agent", "NorletiaTV/1.0").build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("$name: HTTP ${r.code}")
            val rd = r.body!!.charStream().let { if (it is BufferedReader) it else BufferedReader(it, 65536) }
            parse(rd)
        }

    /**
     * Countries and languages are sorted by name. Categories are de-duplicated by code, and
     * distinctBy keeps the first occurrence, so a sourced "other" wins over the one appended here.
     */
    private fun mkIndex(chans: List<Channel>, countries: List<Country>, languages: List<Named>, categories: List<Named>, stats: JSONObject = JSONObject()): Index {
        val ctries = countries.sortedBy { it.name }
        val langs = languages.sortedBy { it.name }
        // Known categories plus "other", then any extra source categories not already listed.
        val cats = (categories.sortedBy { it.name } + Named("other", "Other (unlinked streams)"))
            .distinctBy { it.code }
            .let { list -> list + Sources.extraCategories.filter { e -> list.none { it.code == e.code } } }
        // builtAt is stamped now. load compares it with TTL to decide whether a cache is stale.
        return Index(chans, ctries, langs, cats, System.currentTimeMillis(), stats)
    }

    /**
     * Builds the index from [Sources.merge]. [partial] receives intermediate indexes while the
     * sources merge in, so channels can show up before the last batch lands.
     */
    fun download(progress: (String) -> Unit, partial: ((Index) -> Unit)? = null): Index {
        // Sources.merge fills chans and ctries. langs and cats are passed to mkIndex as built
        // here.
        progress("Legal free channels…")
        val ctries = ArrayList<Country>()
        val langs = ArrayList<Named>()
        val cats = ArrayList<Named>()
        val chans = ArrayList<Channel>()
        // Filled as sources merge in.
        val stats = JSONObject()
        // The second lambda records per-source info under the source's name. The trailing lambda
        // fires while the merge is still running.
        Sources.merge(chans, ctries, emptyMap(), { progress(it) }, { name, info ->
            stats.put(name, info)
        }) {
            // chans.toList() copies the list, so the partial index doesn't share the list merge
            // keeps appending to. Partial indexes carry no stats.
            partial?.invoke(mkIndex(chans.toList(), ctries, langs, cats))
        }
        // Wraps the per-source stats with the final channel count.
        val info = JSONObject().put("iptvChannels", 0).put("sources", stats).put("channelsTotal", chans.size)
        return mkIndex(chans, ctries, langs, cats, info)
    }

    // ── Compact cache ───────────────────────────────────────────────────────────────────────
    // The cache is written through a JsonWriter straight into a gzip stream and read back
    // record by record, so neither side materialises the whole file as a tree.

    private fun dir(): File = File(app.filesDir, "").apply { mkdirs() }
    /**
     * readCache and writeCache both use this path, and writeCache renames its temp file onto it.
     */
    private fun cacheFile() = File(dir(), "index-v3-legal.json.gz")

    /**
     * Each element through optString, which yields "" for a missing or null entry.
     */
    private fun JSONArray.strs(): List<String> = (0 until length()).map { optString(it) }

    /**
     * Builds the same positional layout as encodeStream, in memory. Nulls are stored as "" and
     * restored by decode through ifBlank { null }.
     */
    fun encode(i: Index): String {
        val o = JSONObject()
        o.put("", i.builtAt)
        o.put("stats", i.stats)
        o.put("", JSONArray().apply {
            // Channel row positions: 0 id, 1 name, 2 country, 3 categories, 4 languages, 5 logo, 6
            // network, 7 altNames, 8 streams, 9 launched, 10 source, 11 epgId, 12 feedLangs.
            // decode reads by these indexes, so reordering breaks old data.
            for (c in i.channels) put(JSONArray().apply {
                put(c.id)
                put(c.name)
                put(c.country)
                put(JSONArray(c.categories))
                put(JSONArray(c.languages))
                put(c.logo ?: "")
                put(c.network ?: "")
                put(JSONArray(c.altNames))
                put(JSONArray().apply {
                    for (s in c.streams) put(JSONArray().apply {
                        put(s.url)
                        put(s.referrer ?: "")
                        put(s.userAgent ?: "")
                        put(s.quality ?: "")
                        put(JSONArray(s.labels))
                    })
                })
                put(c.launched ?: "")
                put(c.source)
                put(c.epgId ?: "")
                // The boolean is stored as 1 or 0. decode treats only 1 as true.
                put(if (c.feedLangs) 1 else 0)
            })
        })
        o.put("", JSONArray().apply {
            for (c in i.countries) put(JSONArray().apply {
                put(c.code)
                put(c.name)
                put(c.flag)
                put(JSONArray(c.languages))
            })
        })
        o.put("", JSONArray().apply {
            for (n in i.languages) put(JSONArray().apply {
                put(n.code)
                put(n.name)
            })
        })
        o.put("", JSONArray().apply {
            for (n in i.categories) put(JSONArray().apply {
                put(n.code)
                put(n.name)
            })
        })
        return o.toString()
    }

    /**
     * getString and getJSONArray throw JSONException when positions 0–8 are missing. Positions
     * 9–12 use opt* reads, so shorter rows still load with defaults.
     */
    fun decode(s: String): Index {
        val o = JSONObject(s)
        val ca = o.getJSONArray("")
        val chans = ArrayList<Channel>(ca.length())
        for (n in 0 until ca.length()) {
            val a = ca.getJSONArray(n)
            // Streams sit at position 8, each as [url, referrer, userAgent, quality, labels].
            val sa = a.getJSONArray(8)
            chans += Channel(
                a.getString(0),
                a.getString(1),
                a.getString(2),
                a.getJSONArray(3).strs(),
                a.getJSONArray(4).strs(),
                a.getString(5).ifBlank { null },
                (0 until sa.length()).map { k ->
                    val x = sa.getJSONArray(k)
                    Stream(
                        x.getString(0),
                        x.getString(1).ifBlank { null },
                        x.getString(2).ifBlank { null },
                        x.getString(3).ifBlank { null },
                        x.getJSONArray(4).strs(),
                    )
                },
                a.getString(6).ifBlank { null },
                a.getJSONArray(7).strs(),
                a.optString(10).ifBlank { "" },
                a.optString(9).ifBlank { null },
                a.optString(11).ifBlank { null },
                a.optInt(12) == 1,
            )
        }
        // Reads each element of the named top-level array as a JSONArray row.
        fun arr(k: String): List<JSONArray> = o.getJSONArray(k).let { x -> (0 until x.length()).map { x.getJSONArray(it) } }
        val countries = arr("").map { Country(it.getString(0), it.getString(1), it.getString(2), it.getJSONArray(3).strs()) }
        val langs = arr("").map { Named(it.getString(0), it.getString(1)) }
        val cats = arr("").map { Named(it.getString(0), it.getString(1)) }
        // Stats are optional and default to an empty object.
        return Index(chans, countries, langs, cats, o.getLong(""), o.optJSONObject("stats") ?: JSONObject())
    }

    /**
     * Streaming counterpart of decode, used by readCache. Keys may come in any order, and unknown
     * keys are skipped.
     */
    fun decodeStream(rd: Reader): Index {
        val j = JsonReader(rd)
        var stats = JSONObject()
        // Pre-sized to avoid repeated growth on a large index.
        val chans = ArrayList<Channel>(20000)
        val ctries = ArrayList<Country>()
        val langs = ArrayList<Named>()
        val cats = ArrayList<Named>()

        // A missing, null or non-scalar value reads as "".
        fun s(): String = j.str() ?: ""

        // Reads any JSON value into its org.json form.
        fun any(): Any? = when (j.peek()) {
            JsonToken.BOOLEAN -> j.nextBoolean()
            JsonToken.BEGIN_OBJECT -> JSONObject().also { obj ->
                j.beginObject()
                while (j.hasNext()) obj.put(j.nextName(), any())
                j.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { arr ->
                j.beginArray()
                while (j.hasNext()) arr.put(any())
                j.endArray()
            }
            JsonToken.NUMBER -> {
                val n = j.nextString()
                // Integer text stays a Long and anything else becomes a Double: "3" gives 3L,
                // "2.5" gives 2.5.
                n.toLongOrNull() ?: n.toDouble()
            }
            JsonToken.NULL -> {
                j.nextNull()
                null
            }
            else -> j.nextString()
        }

        j.beginObject()
        var at = 0L
        while (j.hasNext()) {
            when (j.nextName()) {
                "" -> at = j.nextLong()
                "stats" -> stats = if (j.peek() == JsonToken.STRING) {
                    runCatching { JSONObject(j.nextString()) }.getOrDefault(JSONObject())
                } else {
                    (any() as? JSONObject) ?: JSONObject()
                }
                "" -> {
                    j.beginArray()
                    while (j.hasNext()) {
                        j.beginArray()
                        // Field order mirrors encodeStream's channel rows.
                        val id = s()
                        val name = s()
                        val country = s()
                        val categories = j.strings()
                        val languages = j.strings()
                        val logo = s().ifBlank { null }
                        val network = s().ifBlank { null }
                        val alt = j.strings()
                        val streams = ArrayList<Stream>(2)
                        j.beginArray()
                        while (j.hasNext()) {
                            j.beginArray()
                            val url = s()
                            val referrer = s().ifBlank { null }
                            val userAgent = s().ifBlank { null }
                            val quality = s().ifBlank { null }
                            val labels = j.strings()
                            // Extra trailing stream fields are skipped so that endArray can
                            // succeed.
                            while (j.hasNext()) j.skipValue()
                            j.endArray()
                            streams += Stream(url, referrer, userAgent, quality, labels)
                        }
                        j.endArray()
                        // Trailing channel fields are read only while hasNext is true, so shorter
                        // rows parse and get defaults.
                        val launched = if (j.hasNext()) s().ifBlank { null } else null
                        val source = if (j.hasNext()) s().ifBlank { "" } else ""
                        val epgId = if (j.hasNext()) s().ifBlank { null } else null
                        // str returns a number token as text, so 1 becomes "1" and then true.
                        // Anything else is false.
                        val feedLangs = if (j.hasNext()) (j.str()?.toIntOrNull() ?: 0) == 1 else false
                        // Any positions beyond the known ones are skipped.
                        while (j.hasNext()) j.skipValue()
                        j.endArray()
                        chans += Channel(id, name, country, categories, languages, logo, streams, network, alt, source, launched, epgId, feedLangs)
                    }
                    j.endArray()
                }
                "" -> {
                    j.beginArray()
                    while (j.hasNext()) {
                        j.beginArray()
                        val code = s()
                        val name = s()
                        val flag = s()
                        val languages = j.strings()
                        // Any extra country fields are skipped.
                        while (j.hasNext()) j.skipValue()
                        j.endArray()
                        ctries += Country(code, name, flag, languages)
                    }
                    j.endArray()
                }
                "" -> named(j, langs)
                "" -> named(j, cats)
                else -> j.skipValue()
            }
        }
        j.endObject()
        return Index(chans, ctries, langs, cats, at, stats)
    }

    /**
     * Reads [code, name, …] rows into dst. Missing values become "" and extra values are skipped.
     */
    private fun named(j: JsonReader, dst: MutableList<Named>) {
        j.beginArray()
        while (j.hasNext()) {
            j.beginArray()
            val code = j.str() ?: ""
            val name = j.str() ?: ""
            while (j.hasNext()) j.skipValue()
            j.endArray()
            dst += Named(code, name)
        }
        j.endArray()
    }

    /**
     * Any failure, such as a missing stream, corrupt gzip or a parse error, returns null, and load
     * then downloads.
     */
    internal fun readCache(): Index? {
        return try {
            val f = cacheFile().takeIf { it.isFile } ?: return null
            // Reads the gzip file as a buffered UTF-8 reader. use closes the whole chain.
            InputStreamReader(GZIPInputStream(FileInputStream(f), 65536), Charsets.UTF_8).buffered().use { decodeStream(it) }
        } catch (e: Throwable) {
            Log.w("NorletiaTV", "cache read failed: $e")
            null
        }
    }

    /**
     * Writes the layout decodeStream expects. Only flush is called here, and the caller's use
     * closes the stream.
     */
    private fun encodeStream(i: Index, w: Writer) {
        val j = JsonWriter(w)
        fun arr(l: List<String>) {
            j.beginArray()
            for (s in l) j.value(s)
            j.endArray()
        }
        j.beginObject()
        j.name("").value(i.builtAt)
        // Stats go out as a string, which decodeStream parses back with JSONObject.
        j.name("stats").value(i.stats.toString())
        j.name("").beginArray()
        for (c in i.channels) {
            j.beginArray()
            j.value(c.id)
            j.value(c.name)
            j.value(c.country)
            arr(c.categories)
            arr(c.languages)
            j.value(c.logo ?: "")
            j.value(c.network ?: "")
            arr(c.altNames)
            j.beginArray()
            for (s in c.streams) {
                j.beginArray()
                j.value(s.url)
                j.value(s.referrer ?: "")
                j.value(s.userAgent ?: "")
                j.value(s.quality ?: "")
                arr(s.labels)
                j.endArray()
            }
            j.endArray()
            j.value(c.launched ?: "")
            j.value(c.source)
            j.value(c.epgId ?: "")
            // Written as a number. decodeStream reads it through str and toIntOrNull.
            j.value(if (c.feedLangs) 1L else 0L)
            j.endArray()
        }
        j.endArray()
        j.name("").beginArray()
        for (c in i.countries) {
            j.beginArray()
            j.value(c.code)
            j.value(c.name)
            j.value(c.flag)
            arr(c.languages)
            j.endArray()
        }
        j.endArray()
        j.name("").beginArray()
        for (n in i.languages) {
            j.beginArray()
            j.value(n.code)
            j.value(n.name)
            j.endArray()
        }
        j.endArray()
        j.name("").beginArray()
        for (n in i.categories) {
            j.beginArray()
            j.value(n.code)
            j.value(n.name)
            j.endArray()
        }
        j.endArray()
        j.endObject()
        j.flush()
    }

    /** Writes to a temp file first and renames it over the cache once complete. */
    internal fun writeCache(i: Index) {
        try {
            // The temp file sits in the same directory as the cache file.
            val tmp = File(dir(), "i.tmp")
            OutputStreamWriter(GZIPOutputStream(FileOutputStream(tmp), 65536), Charsets.UTF_8).buffered().use { encodeStream(i, it) }
            // The rename happens only after use has closed the writer, which finishes the gzip
            // stream. A write that fails part-way therefore never replaces the cache.
            tmp.renameTo(cacheFile())
        } catch (e: Throwable) {
            Log.w("NorletiaTV", "cache write failed: $e")
        }
    }

    /** Publishes the base index plus playlist channels, adding facets for their unknown categories/countries. */
    internal fun publish(note: String? = null) {
        // Before any index exists, this yields an empty one with builtAt 0, so playlist channels
        // still show.
        val b = base ?: Index(emptyList(), emptyList(), emptyList(), emptyList(), 0L)
        // Served from plCache after the first parse.
        val pl = playlistChannels()
        // Playlist categories unknown to the base get a name made by capitalising the code:
        // "sports" becomes "Sports".
        val cats = b.categories + pl.flatMap { it.categories }.distinct()
            .filter { code -> b.categories.none { it.code == code } }
            .map { Named(it, it.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }) }
        val known = b.countries.map { it.code }.toSet()
        // Non-empty, unknown country codes get a placeholder Country that uses the code as its
        // name and has no flag.
        val countries = b.countries + pl.map { it.country }
            .filter { it.isNotEmpty() && it !in known }
            .distinct()
            .map { Country(it, it, "", emptyList()) }
        // A new Index is built on every publish. base is left untouched.
        state.value = State.Ready(Index(b.channels + pl, countries, b.languages, cats, b.builtAt, b.stats), note)
    }

    // ── Startup / refresh ───────────────────────────────────────────────────────────────────

    @Volatile
    internal var loading = false

    /**
     * A call made while another load runs returns at once, because of the loading flag.
     */
    suspend fun load(force: Boolean = false) {
        withContext(Bg.loader) {
            if (loading) return@withContext
            loading = true
            try {
                initPrefs()
                // force ignores both the in-memory base and the disk cache. Otherwise the
                // in-memory base is preferred over reading the file.
                val cached = if (force) null else base ?: readCache()
                if (cached != null) {
                    base = cached
                    publish()
                    // A cache built 5 hours ago is under the 12-hour TTL, so load returns after
                    // publishing it. At 13 hours it stays visible while a download starts.
                    if (System.currentTimeMillis() - cached.builtAt < TTL) return@withContext
                }
                // Progress text becomes Loading states. Each partial index becomes base and is
                // published, so channels appear during the merge.
                val idx = download({ state.value = State.Loading(it) }) {
                    base = it
                    publish()
                }
                base = idx
                // Cached before publishing. writeCache logs its own failures and does not throw.
                writeCache(idx)
                publish()
            } catch (e: Exception) {
                // When a base index exists, a failed refresh leaves the existing index in place
                // and reports nothing.
                if (base == null) state.value = State.Failed(e.message ?: e.toString())
            } finally {
                // Cleared in finally, so a failure or early return does not block later loads.
                loading = false
            }
        }
    }

    // ── Playlists ───────────────────────────────────────────────────────────────────────────

    private fun plDir(): File = File(dir(), "playlists").apply { mkdirs() }

    /**
     * Reads each .json metadata file in the playlists folder. Files that can't be parsed are
     * silently dropped. Sorted by name.
     */
    fun playlists(): List<Playlist> =
        (plDir().listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).mapNotNull { f ->
            try {
                val o = JSONObject(f.readText())
                Playlist(o.getString(""), o.getString("name"), o.optString("url").ifBlank { null }, o.getLong("added"), o.optInt("count"))
            } catch (e: Throwable) {
                null
            }
        }.sortedBy { it.name }

    /**
     * Parsed once and kept in plCache. addPlaylist and removePlaylist clear the cache so the next
     * publish parses again.
     */
    private fun playlistChannels(): List<Channel> =
        plCache ?: playlists().flatMap { p ->
            val f = File(plDir(), p.id + "")
            if (!f.isFile) emptyList() else parseM3u(f.readText(), p.id)
        }.also { plCache = it }

    /**
     * Walks the lines as a small state machine. #EXTINF sets attributes and title and clears the
     * headers, option lines set user agent or referrer, and the next plain line is taken as a
     * stream URL. Entries with the same key merge, and LinkedHashMap keeps first-seen order.
     */
    fun parseM3u(text: String, plId: String, keepRaw: Boolean = false): List<Channel> {
        val out = LinkedHashMap<String, Channel>()
        val attr = Regex("")
        var attrs: Map<String, String>? = null
        var referrer: String? = null
        var userAgent: String? = null
        var title = ""
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF", true)) {
                // Attributes come from the text before the first comma, with names lowercased. The
                // title is what follows the last comma: "#EXTINF:-1 a=\"b\",My TV" gives "My TV".
                attrs = attr.findAll(line.substringBefore(","))
                    .associate { it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2] }
                title = line.substringAfterLast(',').trim()
                // Headers belong to one entry, so a new #EXTINF clears any left over from the last
                // one.
                referrer = null
                userAgent = null
                continue
            }
            if (line.startsWith("", true)) {
                userAgent = line.substringAfter('=').ifBlank { null }
                continue
            }
            if (line.startsWith("", true) || line.startsWith("", true)) {
                referrer = line.substringAfter('=').ifBlank { null }
                continue
            }
            // Blank lines and other # lines are ignored.
            if (line.isEmpty() || line.startsWith("#")) continue
            val a = attrs ?: emptyMap()
            // Name falls back to the URL's host when nothing else is given.
            val name = title.ifBlank { a[""] ?: "" }
                .ifBlank { line.substringAfter("//").substringBefore('/') }
            // The key falls back to channel-id and then to norm(name), so entries with no ids and
            // the same name merge into one channel.
            val key = (a[""] ?: "").ifBlank { a["channel-id"] ?: "" }.ifBlank { norm(name) }
            // Referrer and user-agent attributes apply only when no option line already set them.
            if (referrer == null) referrer = a["http-referrer"]?.ifBlank { null }
            if (userAgent == null) {
                userAgent = a["http-user-agent"]?.ifBlank { null } ?: a["user-agent"]?.ifBlank { null }
            }
            val stream = Stream(line, referrer, userAgent)
            val existing = out[key]
            if (existing != null) {
                // A repeated key adds the stream to that channel and drops duplicate URLs.
                out[key] = existing.copy(streams = (existing.streams + stream).distinctBy { it.url })
            } else {
                // Uppercased and cut to two characters: "gb" gives "GB", "usa" gives "US".
                val country = (a["tvg-country"] ?: "").uppercase(Locale.ROOT).take(2)
                val categories = (a["group-title"] ?: "").split(*charArrayOf())
                    .map { val t = it.trim(); if (keepRaw) t else t.lowercase(Locale.ROOT) }
                    .filter { it.isNotEmpty() }
                // Split on ';' and ',' and then mapped through langCode, so "English" becomes that
                // language's code when the index knows it.
                val languages = (a["tvg-language"] ?: "").split(';', ',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .map { langCode(it) }
                // The id joins plId and key, so the same key in two playlists gives two distinct
                // channels.
                out[key] = Channel(
                    "" + plId + ":" + key,
                    name,
                    country,
                    categories,
                    languages,
                    a[""]?.ifBlank { null },
                    listOf(stream),
                    null,
                    emptyList(),
                    "" + plId,
                    null,
                    a[""]?.ifBlank { null },
                )
            }
            // attrs and headers are cleared after each URL, but title is not. A later bare URL
            // therefore reuses that title, and with no attributes its key becomes norm(title).
            attrs = null
            referrer = null
            userAgent = null
        }
        return out.values.toList()
    }

    /** Maps a language name or code to a known language code, else the lowercased input. */
    private fun langCode(s: String): String {
        val idx = (state.value as? State.Ready)?.idx ?: base
        return idx?.languages?.firstOrNull { it.name.equals(s, true) || it.code.equals(s, true) }?.code
            ?: s.lowercase(Locale.ROOT)
    }

    /**
     * Parses before writing anything, so a playlist with no channels throws and leaves no files.
     * The id defaults to the current time in milliseconds. Passing an existing id overwrites that
     * playlist's files.
     */
    fun addPlaylist(name: String, url: String?, text: String, id: String = "" + System.currentTimeMillis()): Int {
        val list = parseM3u(text, id)
        if (list.isEmpty()) throw IllegalArgumentException("No channels found — is this an M3U/M3U8 playlist?")
        File(plDir(), id + "").writeText(text)
        File(plDir(), "$id.json").writeText(
            JSONObject().put("", id).put("name", name).put("url", url ?: "")
                .put("added", System.currentTimeMillis()).put("count", list.size).toString(),
        )
        // Clearing the cache makes publish parse the playlists again, so the new channels appear.
        plCache = null
        publish()
        tick.value++
        return list.size
    }

    /**
     * Sends the browser-like UA. A non-2xx reply throws IOException, and the whole body is read
     * into memory.
     */
    fun fetchText(url: String): String =
        http.newCall(Request.Builder().url(url).header("User-Agent", UA).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body!!.string()
        }

    /**
     * A playlist without a URL returns its stored count and makes no network call.
     */
    fun refreshPlaylist(p: Playlist): Int {
        val url = p.url ?: return p.count
        return addPlaylist(p.name, url, fetchText(url), p.id)
    }

    fun removePlaylist(id: String) {
        File(plDir(), id + "").delete()
        File(plDir(), "$id.json").delete()
        // Clearing the cache makes publish drop the removed playlist's channels.
        plCache = null
        publish()
        tick.value++
    }

    // ── Preferences ─────────────────────────────────────────────────────────────────────────

    private val prefs: SharedPreferences by lazy { app.getSharedPreferences("aviantv", Context.MODE_PRIVATE) }

    /**
     * Stored under "sinkOffline" and true by default. The setter bumps tick so lists can re-sort.
     */
    var hideDead: Boolean
        get() = prefs.getBoolean("sinkOffline", true)
        set(v) {
            prefs.edit().putBoolean("sinkOffline", v).apply()
            tick.value++
        }

    var bgAudio: Boolean
        get() = prefs.getBoolean("bgAudio", false)
        set(v) {
            prefs.edit().putBoolean("bgAudio", v).apply()
        }

    var autoResume: Boolean
        get() = prefs.getBoolean("autoResume", false)
        set(v) {
            prefs.edit().putBoolean("autoResume", v).apply()
        }

    fun pref(): SharedPreferences = prefs

    /**
     * A missing or unknown stored name makes valueOf throw, and runCatching turns that into AZ.
     */
    var lastSort: Sort
        get() = runCatching { Sort.valueOf(prefs.getString("sort", "")!!) }.getOrDefault(Sort.AZ)
        set(v) {
            prefs.edit().putString("sort", v.name).apply()
        }

    /**
     * Runs only once per process, because of the inited guard. load calls it before touching any
     * data.
     */
    fun initPrefs() {
        if (inited) return
        inited = true
        favourites = (prefs.getStringSet("", emptySet()) ?: emptySet()).toSet()
        // recents is read from the "recent" text, with blank pieces dropped.
        recents = (prefs.getString("recent", "") ?: "").split(*charArrayOf()).filter { it.isNotBlank() }
        for (l in (prefs.getString("plays", "") ?: "").split(*charArrayOf())) {
            // Lines without a tab or without a numeric count are skipped.
            val n = l.substringAfter('\t', "").toIntOrNull() ?: continue
            plays[l.substringBefore('\t')] = n
        }
        val now = System.currentTimeMillis()
        // Reads "time\tkey" lines, keeping only entries younger than DEAD_TTL.
        fun rd(key: String, into: MutableMap<String, Long>) {
            for (l in (prefs.getString(key, "") ?: "").split(*charArrayOf())) {
                val t = l.substringBefore('\t').toLongOrNull()
                val k = l.substringAfter('\t', "")
                // Uses DEAD_TTL of 24 hours. A mark from 30 hours ago is dropped, and one from 2
                // hours ago is kept with its original time.
                if (t != null && k.isNotEmpty() && now - t < DEAD_TTL) into[k] = t
            }
        }
        rd("deadS", deadStreams)
        rd("deadC", deadChannels)
    }

    /**
     * Returns true when the id was added and false when it was removed. The new set is persisted
     * and tick is bumped.
     */
    fun toggleFav(id: String): Boolean {
        val s = favourites.toMutableSet()
        val added = s.add(id)
        if (!added) s.remove(id)
        favourites = s
        prefs.edit().putStringSet("", s).apply()
        tick.value++
        return added
    }

    /** Stream URL → when it last failed. */
    internal val deadStreams = ConcurrentHashMap<String, Long>()
    /**
     * 24 hours in milliseconds (86,400,000). Used both for expiring marks on load and for judging
     * liveness.
     */
    const val DEAD_TTL = 24 * 3600_000L

    /**
     * Moves the id to the front and caps the list at 60: [a, b, c] after played(b) becomes [b, a,
     * c].
     */
    fun played(id: String) {
        recents = (listOf(id) + recents.filter { it != id }).take(60)
        plays[id] = (plays[id] ?: 0) + 1
        // Playing it clears its dead mark.
        deadChannels.remove(id)
        prefs.edit()
            .putString("recent", recents.joinToString("\n"))
            .putString("plays", plays.entries.sortedByDescending { it.value }.take(500).joinToString("\n") { "${it.key}\t${it.value}" })
            .putString("deadC", ser(deadChannels))
            .apply(); tick.value++
    }

    /**
     * Marks the URL failed in Health and stamps it in deadStreams. This does not bump tick.
     */
    fun streamFailed(url: String) {
        Health.mark(url, false)
        deadStreams[url] = System.currentTimeMillis()
        prefs.edit().putString("deadS", ser(deadStreams)).apply()
    }

    fun streamOk(url: String) {
        Health.mark(url, true)
        // Preferences are written only when a mark was actually removed.
        if (deadStreams.remove(url) != null) {
            prefs.edit().putString("deadS", ser(deadStreams)).apply()
        }
    }

    // ── Dead-channel ledger (catalogue-level) ───────────────────────────────────────────────

    fun channelFailed(id: String) {
        // Stamps now and bumps tick, so views sorting with hideDead can react.
        deadChannels[id] = System.currentTimeMillis()
        prefs.edit().putString("deadC", ser(deadChannels)).apply(); tick.value++
    }

    /** A channel counts as dead while its failure mark is younger than [DEAD_TTL]. */
    fun isDeadChannel(c: Channel, now: Long = System.currentTimeMillis()): Boolean {
        val t = deadChannels[c.id]
        // A mark older than DEAD_TTL no longer counts here, but stays in the map until the next
        // initPrefs or clearDead.
        return t != null && now - t < DEAD_TTL
    }

    /**
     * Counts every entry, including marks that have already expired.
     */
    fun deadCount(): Int = deadChannels.size
    fun clearDead() {
        Health.clear()
        // Clears Health and both in-memory ledgers, then removes both preference keys.
        deadChannels.clear(); deadStreams.clear()
        prefs.edit().remove("deadC").remove("deadS").apply()
        tick.value++
    }
    /**
     * Keeps the newest 3000 marks as "time\tkey" lines, the format that initPrefs' rd reads back.
     */
    private fun ser(m: Map<String, Long>) = m.entries.sortedByDescending { it.value }.take(3000).joinToString("\n") { "${it.value}\t${it.key}" }

}

/** Numeric rank from the leading digits of a declared quality, e.g. "1080p"→1080. */
fun streamQuality(s: com.norletia.pro.aviantv.Stream): Int =
    s.quality?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

/** Trusted-alive first, then untried or long-failed, then recently failed or trusted-dead. */
fun streamRank(now: Long, s: com.norletia.pro.aviantv.Stream): Int = when (Health.of(s.url)) {
    // When Health returns 0, the stream ranks 1 unless deadStreams holds a mark younger than
    // DEAD_TTL, which makes it 2. A failure 30 hours ago therefore still ranks 1.
    0 -> {
        val t = Repo.deadStreams[s.url]
        if (t == null || now - t >= Repo.DEAD_TTL) 1 else 2
    }
    // Health value 1 ranks first (0). Any other value ranks 2.
    1 -> 0
    else -> 2
}
