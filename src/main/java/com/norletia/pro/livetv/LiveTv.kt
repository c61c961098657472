/*
 * Builds, caches and queries a live TV channel directory. download fetches several JSON lists,
 * parses each with a streaming JsonReader parser, joins them in build into an Index, and then adds
 * M3U playlist streams with mergeFreeTv. load serves the gzip cache while it is younger than
 * INDEX_TTL_MS; otherwise it downloads, writes the cache and reports progress and the result
 * through the state flow. apply and view filter and sort channels for display, streamOrder ranks
 * one channel's streams, and play hands the ordered list to the player. Favourites, recents and
 * dead-stream times live in shared flows and a map; initPrefs loads them once, and each change
 * writes them back to preferences.
 */
package com.norletia.pro.livetv

import android.content.Context
import android.content.SharedPreferences
import android.util.JsonReader
import android.util.JsonToken
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.shop.AdminConfigRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.Reader
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live TV channel directory, built from the iptv-org API and the Free-TV playlist.
 *
 * The built index is cached compressed in app storage; favourites, recents and
 * recently failed stream URLs persist in preferences.
 */
object LiveTv {

    /**
     * Base that fetch prefixes to every JSON file name, such as channels.json.
     */
    const val API = "https://iptv-org.github.io/api/"
    const val FREE_TV = "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8"

    /** The cached index is considered fresh for a day. */
    const val INDEX_TTL_MS = 24 * 60 * 60 * 1000L

    /** A URL that stopped answering is skipped for a day. */
    const val DEAD_TTL_MS = 24 * 60 * 60 * 1000L

    const val UNTAGGED = ""

    /**
     * Category code that marks a channel as adult. isAdult, legalAdult, matchesPrepared and the
     * category relabelling in build all test for it.
     */
    const val ADULT = "xxx"

    /**
     * Set by initPrefs. Until then saveDead returns early, so dead marks made before initPrefs are
     * kept in memory only.
     */
    @Volatile
    private var appCtx: Context? = null

    /**
     * Makes initPrefs run once per process. It is set before the preferences are read, so a
     * repeated call returns at once.
     */
    @Volatile
    private var loadedPrefs = false

    /**
     * Written by load from the IO dispatcher. Collectors of state see Idle, then Loading steps,
     * then Ready or Failed.
     */
    internal val _state = MutableStateFlow<Load>(Load.Idle)
    val state: StateFlow<Load> = _state

    /**
     * One client, created on first use and shared by fetch and the playlist download in download.
     */
    private val http by lazy { OkHttpClient() }

    /**
     * Channel ids. toggleFavourite always assigns a new set, so collectors see every change.
     */
    val favourites = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Channel ids, newest first, with no duplicates and at most 40 entries, as kept by pushRecent.
     */
    val recents = MutableStateFlow<List<String>>(emptyList())

    /** Stream URL → time it was last seen failing. */
    private val dead = ConcurrentHashMap<String, Long>()

    /**
     * Load is Idle until load runs. Loading carries the progress label passed by download. Ready
     * has offline set, with the error message as note, when a stale cache is served after a failed
     * download. Failed is used only when no cache exists.
     */
    sealed class Load {
        object Idle : Load()
        data class Loading(val step: String) : Load()
        data class Ready(val index: Index, val offline: Boolean = false, val note: String? = null) : Load()
        data class Failed(val message: String) : Load()
    }

    /**
     * One playable URL plus the optional referrer and user agent that play passes to the player.
     * Labels come from the streams feed and feed the sort keys in streamOrder.
     */
    data class Stream(
        val url: String,
        val referrer: String? = null,
        val userAgent: String? = null,
        val quality: String? = null,
        val labels: List<String> = emptyList(),
    ) {
        /**
         * Matched ignoring case. A geo-blocked stream sorts after unblocked ones of the same rank
         * in streamOrder.
         */
        val geoBlocked: Boolean get() = labels.any { it.equals("Geo-blocked", true) }

        /**
         * Matched ignoring case. streamOrder sorts such streams after otherwise equal ones.
         */
        val notAlways: Boolean get() = labels.any { it.equals("Not 24/7", true) }
    }

    /**
     * One directory entry. Its id is the API channel id, a freetv: key built in mergeFreeTv, or a
     * key built from a stream title in build.
     */
    data class Channel(
        val id: String,
        val name: String,
        /** Country code, blank when untagged. */
        val country: String,
        val categories: List<String>,
        val languages: List<String>,
        val logo: String?,
        val streams: List<Stream>,
        val guide: Boolean = false,
        val network: String? = null,
        val altNames: List<String> = emptyList(),
    ) {
        /**
         * The cache fields sit outside the primary constructor, so equals, hashCode and copy
         * ignore them. A copied channel recomputes its keys on first access. Concurrent first
         * reads may compute a key twice, but each computation gives the same string.
         */
        @Transient
        private var hayC: String? = null

        /**
         * Backs sortKey. It is filled on first read and is not carried over by copy.
         */
        @Transient
        private var sortKeyC: String? = null

        /** Normalised name, computed once and cached. */
        val sortKey: String
            get() = sortKeyC ?: LiveTv.norm(name).also { sortKeyC = it }

        /** Normalised search text, computed once and cached. */
        val hay: String
            get() = hayC ?: LiveTv.norm("$name ${altNames.joinToString(" ")} ${network.orEmpty()} $id")
                .also { hayC = it }
    }

    /** A code with its display name. */
    data class Named(val code: String, val name: String)

    /**
     * The languages are used as the fallback language list for channels that have no feed
     * languages, in build and mergeFreeTv.
     */
    data class Country(val code: String, val name: String, val flag: String, val languages: List<String>)

    /**
     * The region filter resolves a region to this country list through regionCountries.
     */
    data class Region(val code: String, val name: String, val countries: List<String>)

    /** A channel row as read from channels.json. */
    class RawChannel(
        val id: String,
        val name: String,
        val country: String,
        val categories: List<String>,
        val nsfw: Boolean,
        val closed: Boolean,
        val network: String?,
        val alt: List<String>,
        val website: String? = null,
    )

    /** A playlist entry as read from an M3U file. */
    data class M3uEntry(
        val id: String,
        val name: String,
        val country: String,
        val group: String,
        val logo: String,
        val url: String,
        val geo: Boolean,
    )

    /**
     * The built directory and also the unit that encode and decode store on disk. load compares
     * builtAt with INDEX_TTL_MS to decide whether the cache is still fresh.
     */
    data class Index(
        val channels: List<Channel>,
        val countries: List<Country>,
        val languages: List<Named>,
        val regions: List<Region>,
        val categories: List<Named>,
        val builtAt: Long,
    ) {
        /**
         * Built on first use and not stored by encode. If country codes repeat, associateBy keeps
         * the last one.
         */
        val countryName: Map<String, Country> by lazy { countries.associateBy { it.code } }

        /**
         * Language code to display name, built lazily on first use.
         */
        val languageName: Map<String, String> by lazy { languages.associate { it.code to it.name } }
    }

    /**
     * A null field means no restriction on that field. adult shows adult channels only when
     * category is also ADULT; see matchesPrepared.
     */
    data class Filter(
        val query: String = "",
        val country: String? = null,
        val language: String? = null,
        val region: String? = null,
        val category: String? = null,
        val favouritesOnly: Boolean = false,
        val sort: Sort = Sort.NAME,
        val adult: Boolean = false,
    )

    /**
     * Each entry maps to one comparator in apply. The label is only the text shown to the user.
     */
    enum class Sort(val label: String) {
        NAME(""),
        COUNTRY("Country"),
        RECENT("Recently watched"),
        STREAMS("Most streams"),
    }

    /** Filtered result: total matches, the playable list, and how many are still being checked. */
    data class View(val all: Int, val list: List<Channel>, val pending: Int)

    private val marks = Regex("")

    /** Lowercase, NFD-decompose, then apply [marks]. */
    internal fun norm(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(marks, "")

    /**
     * Normalises the trimmed query with norm, the same function used for Channel.hay, so tokens
     * can be matched by substring. Blank pieces are dropped, so a blank query yields no tokens and
     * matches every channel.
     */
    fun queryTokens(query: String): List<String> =
        norm(query.trim()).split(*charArrayOf()).filter { it.isNotBlank() }

    /** Known public test and demo streams, matched by URL or name. */
    private val demo = Regex(
        """test-streams\.mux\.dev|bitdash-a\.akamaihd|demo\.unified-streaming|devstreaming-cdn\.apple|""" +
            """dash\.akamaized\.net|cph-p2p-msl\.akamaized|bigbuckbunny|big_buck_bunny|sintel|""" +
            """tears[-_]of[-_]steel|elephants[-_]dream|/samples?/|/demo/|/test/|testcard|test_pattern""",
        RegexOption.IGNORE_CASE)

    /**
     * Looks only at the category list. Raw channels flagged nsfw are dealt with earlier, in build
     * and legalAdult.
     */
    fun isAdult(c: Channel) = ADULT in c.categories

    /**
     * Tests both the URL and the name against the demo pattern. parseStreams and mergeFreeTv use
     * it to drop test streams before indexing.
     */
    fun isDemo(url: String, name: String = "") =
        demo.containsMatchIn(url) || demo.containsMatchIn(name)

    /** Name used to match the same channel across sources. */
    fun nameKey(n: String): String =
        norm(n).replace(Regex(""), "").replace(Regex(""), "")

    //  Query

    private fun matchesPrepared(
        c: Channel,
        f: Filter,
        regionCountries: Set<String>?,
        tokens: List<String>,
        favs: Set<String>,
        countryNorm: (String) -> String,
    ): Boolean {
        // An adult channel passes only when the filter opts in and also selects the adult category
        // itself, so general browsing and searches never list adult channels.
        if (isAdult(c) && (!f.adult || f.category != ADULT)) return false
        // Adult channels also need the admin switch. It is read on every call, so turning it off
        // hides them at the next filtering.
        if (isAdult(c) && !AdminConfigRepository.enabled("livetv_adult")) return false
        // Each active criterion must hold. A null criterion in Filter skips its check.
        if (f.favouritesOnly && c.id !in favs) return false
        if (f.country != null && c.country != f.country) return false
        // An empty region set, from an unknown region code, rejects every channel.
        if (regionCountries != null && c.country !in regionCountries) return false
        if (f.category != null && f.category !in c.categories) return false
        if (f.language != null && f.language !in c.languages) return false
        // Every token must be a substring of the channel's search text or of its normalised
        // country name. For example, the token "italy" matches a channel tagged IT whose country
        // is named Italy, even when the channel name lacks that word.
        if (tokens.isNotEmpty()) {
            // Read once per channel. It is computed and cached on first access.
            val hay = c.hay
            if (!tokens.all { it in hay || it in countryNorm(c.country) }) return false
        }
        return true
    }

    /** Countries of the filter's region, or null when no region is selected. */
    private fun regionCountries(f: Filter, idx: Index?): Set<String>? {
        // No region selected means null, which callers treat as no region restriction.
        val region = f.region ?: return null
        // A region that is selected but missing from the index, or a null index, gives an empty
        // set, which matches no channel.
        return idx?.regions?.firstOrNull { it.code == region }?.countries?.toHashSet() ?: emptySet()
    }

    /**
     * Single-channel check. It rebuilds the region set and the tokens on every call, so apply is
     * the path to use for whole lists.
     */
    fun matches(c: Channel, f: Filter, idx: Index?, favs: Set<String>): Boolean =
        matchesPrepared(c, f, regionCountries(f, idx), queryTokens(f.query), favs) { code ->
            norm(idx?.countryName?.get(code)?.name.orEmpty())
        }

    /**
     * Prepares the tokens and the region set once, filters, then sorts according to f.sort. The
     * sorts are stable, so ties keep the order of all.
     */
    fun apply(all: List<Channel>, f: Filter, idx: Index?, favs: Set<String>, recents: List<String>): List<Channel> {
        val tokens = queryTokens(f.query)
        val countriesInRegion = regionCountries(f, idx)
        // Memoises each country's normalised name across the filter loop, so every country code is
        // normalised at most once per call.
        val countryNames = HashMap<String, String>()
        val list = all.filter { c ->
            matchesPrepared(c, f, countriesInRegion, tokens, favs) { code ->
                countryNames.getOrPut(code) { norm(idx?.countryName?.get(code)?.name.orEmpty()) }
            }
        }
        return when (f.sort) {
            Sort.NAME -> list.sortedBy { it.sortKey }
            // Sorted by the country's display name, falling back to the raw code when the index
            // lacks it, then by name.
            Sort.COUNTRY -> list.sortedWith(
                compareBy<Channel>({ idx?.countryName?.get(it.country)?.name ?: it.country }, { it.sortKey }))
            // More streams come first; channels with equal counts are ordered by name.
            Sort.STREAMS -> list.sortedWith(compareByDescending<Channel> { it.streams.size }.thenBy { it.sortKey })
            Sort.RECENT -> {
                // Position in recents, 0 being the newest. Channels not in recents get
                // Int.MAX_VALUE and follow the recent ones alphabetically. For example, recents
                // [b, a] puts b, then a, then all others by name.
                val pos = recents.withIndex().associate { it.value to it.index }
                list.sortedWith(compareBy<Channel>({ pos[it.id] ?: Int.MAX_VALUE }, { it.sortKey }))
            }
        }
    }

    /** Filtered channels that [good] accepts, one per id; [pending] ones are only counted. */
    fun view(
        all: List<Channel>,
        f: Filter,
        idx: Index?,
        favs: Set<String>,
        recents: List<String>,
        good: (Channel) -> Boolean,
        pending: (Channel) -> Boolean,
    ): View {
        // The sorted, filtered list. Its size is reported as View.all, including channels that
        // good rejects.
        val list = apply(all, f, idx, favs, recents)
        val out = ArrayList<Channel>(list.size)
        // Removes duplicates by id, so the first occurrence in sorted order wins.
        val seen = HashSet<String>(list.size * 2)
        var waiting = 0
        for (c in list) {
            // Accepted channels are listed once each. A duplicate id is skipped and is not counted
            // anywhere.
            if (good(c)) {
                if (seen.add(c.id)) out += c
                continue
            }
            // Channels neither good nor pending are dropped silently. For example, 10 matches with
            // 6 good, 3 pending and 1 neither give View(10, six channels, 3).
            if (pending(c)) waiting++
        }
        return View(list.size, out, waiting)
    }

    /** Orders streams for playback: live first, then by check result, labels and quality. */
    fun q(s: Stream) = s.quality?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
    /**
     * Dead only while the last failure lies within DEAD_TTL_MS of now. A URL absent from the map
     * yields null, which compares false.
     */
    fun isDead(dead: Map<String, Long>, now: Long, s: Stream) = dead[s.url]?.let { now - it < DEAD_TTL_MS } == true
    /**
     * Ranks the check result for a URL: 'o' sorts first, an unchecked URL next, then 'g', then any
     * other value.
     */
    fun rank(checked: (String) -> Char?, s: Stream) = when (checked(s.url)) {
        'o' -> 0
        null -> 1
        'g' -> 2
        else -> 3
    }

    /**
     * Sort keys in order: not dead before dead (false sorts before true), then check rank, not
     * geo-blocked, not part-time, and finally higher quality. For example, "1080p" gives q 1080
     * and precedes "720p"; a missing or non-numeric quality gives 0.
     */
    fun streamOrder(
        streams: List<Stream>,
        dead: Map<String, Long>,
        now: Long,
        checked: (String) -> Char? = { null },
    ): List<Stream> {
        // sortedWith is stable, so streams equal on every key keep their source order.
        return streams.sortedWith(
            compareBy<Stream>({ isDead(dead, now, it) }, { rank(checked, it) }, { it.geoBlocked }, { it.notAlways }, { -q(it) }))
    }

    //  M3U

    fun parseM3u(text: String): List<M3uEntry> {
        // Each entry pairs the attributes of an #EXTINF line with the URL line that follows it.
        val out = ArrayList<M3uEntry>()
        val attr = Regex("")
        // Attributes of the last #EXTINF that no URL line has consumed yet. Null means no entry is
        // pending, so stray URL lines are ignored.
        var attrs: Map<String, String>? = null
        var title = ""
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Attributes are read only from the text before the first comma, and the title is the
            // text after the last comma.
            if (line.startsWith("#EXTINF")) {
                attrs = attr.findAll(line.substringBefore(","))
                    .associate { it.groupValues[1] to it.groupValues[2] }
                // For "#EXTINF:-1 tvg-id=\"x\",News One" the title is "News One".
                title = line.substringAfterLast(',').trim()
                continue
            }
            val fields = attrs
            // The first non-empty line not starting with # after an #EXTINF is its URL. Other #
            // lines in between leave the pending attributes in place.
            if (line.isNotEmpty() && !line.startsWith("#") && fields != null) {
                val group = fields["group-title"].orEmpty()
                val lower = line.lowercase()
                // Only lines starting with http are kept, and links to the excluded video sites
                // are skipped.
                if (line.startsWith("http") &&
                    "youtube.com" !in lower &&
                    "" !in lower &&
                    "twitch.tv" !in lower &&
                    !group.startsWith("", ignoreCase = true)
                ) {
                    val id = fields[""].orEmpty()
                    val name = title.replace(Regex(""), "").trim().ifBlank { fields[""].orEmpty() }
                    // Uppercased and cut to two characters, so "us;ca" becomes "US".
                    val country = fields["tvg-country"].orEmpty().uppercase().take(2)
                    val logo = fields[""].orEmpty()
                    out += M3uEntry(id, name, country, group, logo, line, "" in title)
                }
                // Cleared after the URL line whether or not the entry was kept, so each #EXTINF
                // produces at most one entry.
                attrs = null
            }
        }
        return out
    }

    /** Adds Free-TV streams to matching channels and Free-TV-only channels as new ones. */
    fun mergeFreeTv(i: Index, entries: List<M3uEntry>): Index {
        // With no entries the same index is returned unchanged.
        if (entries.isEmpty()) return i
        // Playlist ids are matched against channel ids ignoring case.
        val byId = i.channels.associateBy { it.id.lowercase() }
        val fresh = LinkedHashMap<String, MutableList<M3uEntry>>()
        val extra = HashMap<String, MutableList<Stream>>()
        val byName = HashMap<String, Channel>()
        // Name lookup under both the country-plus-name key and the name-only key, built only from
        // non-adult channels. putIfAbsent keeps the first channel for each key, so playlist
        // streams never attach to adult channels by name.
        for (c in i.channels) {
            if (!isAdult(c)) {
                byName.putIfAbsent(c.country.lowercase() + "|" + nameKey(c.name), c)
                byName.putIfAbsent("|" + nameKey(c.name), c)
            }
        }
        for (e in entries) {
            if (isDemo(e.url, e.name)) continue
            val stream = Stream(e.url, labels = if (e.geo) listOf("Geo-blocked") else emptyList())
            // Match order: exact id first, then the same country and name key, then the name key
            // in any country.
            val match = e.id.takeIf { it.isNotBlank() }?.let { byId[it.lowercase()] }
                ?: byName[e.country.lowercase() + "|" + nameKey(e.name)]
                ?: byName["|" + nameKey(e.name)]
            if (match != null) {
                // Matched streams are gathered per channel id and appended to the channel further
                // down.
                extra.getOrPut(match.id) { ArrayList() } += stream
                continue
            }
            // Unmatched entries are grouped under a freetv: key made from the tvg id, or else from
            // the country and the normalised name. The whole key is lowercased, so ids differing
            // only in case share one channel.
            val key = "freetv:" + e.id.ifBlank { e.country + ":" + norm(e.name).replace(Regex(""), "") }.lowercase()
            fresh.getOrPut(key) { ArrayList() } += e
        }
        val countryLangs = i.countries.associate { it.code to it.languages }
        // Existing streams come first, and distinctBy keeps the first occurrence of each URL, so a
        // URL already known keeps its original referrer, quality and labels.
        val merged = i.channels.map { c ->
            extra[c.id]?.let { more -> c.copy(streams = (c.streams + more).distinctBy { it.url }) } ?: c
        }
        val known = i.countries.map { it.code }.toSet()
        // Each group becomes one channel whose name, country and logo come from its first entry
        // and whose streams come from every entry in the group. Languages fall back to the
        // country's languages.
        val added = fresh.map { (key, list) ->
            val first = list.first()
            Channel(
                key,
                first.name.ifBlank { key },
                first.country.takeIf { it in known } ?: first.country,
                emptyList(),
                countryLangs[first.country] ?: emptyList(),
                first.logo.ifBlank { null },
                list.map { Stream(it.url, labels = if (it.geo) listOf("Geo-blocked") else emptyList()) }
                    .distinctBy { it.url },
            )
        }
        // Original channels keep their order. New channels follow in the order their keys were
        // first seen, because fresh is a LinkedHashMap.
        return i.copy(channels = merged + added)
    }

    //  JSON parsing

    private fun openReader(r: Reader) = JsonReader(r)

    /**
     * A JSON null is consumed and returned as null, which callers turn into an empty string or
     * leave as an absent value.
     */
    private fun JsonReader.str() = if (peek() == JsonToken.NULL) {
        nextNull()
        null
    } else {
        nextString()
    }

    /**
     * Null and non-boolean values give false. A non-boolean value is skipped, so the reader stays
     * on the next field.
     */
    private fun JsonReader.bool() = when (peek()) {
        JsonToken.NULL -> {
            nextNull()
            false
        }
        JsonToken.BOOLEAN -> nextBoolean()
        else -> {
            skipValue()
            false
        }
    }

    /**
     * A null array gives an empty list, and null elements inside the array are dropped.
     */
    private fun JsonReader.toStringList(): List<String> {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return emptyList()
        }
        val out = ArrayList<String>(2)
        beginArray()
        while (hasNext()) str()?.let(out::add)
        endArray()
        return out
    }

    /** Runs [f] on each object of a top-level array. */
    private inline fun JsonReader.objects(f: JsonReader.() -> Unit) {
        // Requires a top-level array whose elements are all objects; anything else makes the
        // reader throw, failing the parse.
        beginArray()
        while (hasNext()) {
            beginObject()
            // f must read or skip every value of the object, otherwise the following endObject
            // throws.
            f()
            endObject()
        }
        endArray()
    }

    fun parseChannels(r: Reader): List<RawChannel> {
        // Capacity is preset for a large channel list to avoid repeated growth while parsing.
        val out = ArrayList<RawChannel>(32_000)
        openReader(r).use { j ->
            j.objects {
                var id = ""
                var name = ""
                var country = ""
                var categories: List<String> = emptyList()
                var nsfw = false
                var closed = false
                var network: String? = null
                var alt: List<String> = emptyList()
                var website: String? = null
                // Unknown fields are skipped. closed becomes true whenever its field holds any
                // non-null string.
                while (hasNext()) when (nextName()) {
                    "id" -> id = str().orEmpty()
                    "name" -> name = str().orEmpty()
                    "country" -> country = str().orEmpty()
                    "categories" -> categories = toStringList()
                    "is_nsfw" -> nsfw = bool()
                    "closed" -> closed = str() != null
                    "network" -> network = str()
                    "alt_names" -> alt = toStringList()
                    "website" -> website = str()
                    else -> skipValue()
                }
                // Rows without an id are dropped, because every later lookup is keyed by id.
                if (id.isNotEmpty()) out += RawChannel(id, name, country, categories, nsfw, closed, network, alt, website)
            }
        }
        return out
    }

    fun parseStreams(r: Reader): Map<String, List<Stream>> {
        val out = HashMap<String, MutableList<Stream>>()
        openReader(r).use { j ->
            j.objects {
                var channel: String? = null
                var url = ""
                var title = ""
                var quality: String? = null
                var referrer: String? = null
                var userAgent: String? = null
                var labels: List<String> = emptyList()
                while (hasNext()) when (nextName()) {
                    "channel" -> channel = str()
                    "url" -> url = str().orEmpty()
                    "title" -> title = str().orEmpty()
                    "quality" -> quality = str()
                    "referrer" -> referrer = str()
                    "user_agent" -> userAgent = str()
                    "labels" -> labels = toStringList()
                    else -> skipValue()
                }
                // Streams without a channel are keyed by their title.
                if (channel == null && title.isNotBlank()) channel = "" + title
                // Local copy of the var, which allows the null check to smart-cast.
                val ch = channel
                // Kept only when there is a channel key, the scheme is http or https, and neither
                // the URL nor the title matches the demo pattern.
                if (ch != null &&
                    (url.startsWith("http://") || url.startsWith("https://")) &&
                    !isDemo(url, title)
                ) {
                    // Streams are grouped per channel key in file order. build removes duplicate
                    // URLs later.
                    out.getOrPut(ch) { ArrayList(2) } += Stream(url, referrer, userAgent, quality, labels)
                }
            }
        }
        return out
    }

    /** Channel → languages tagged on any of its feeds. */
    fun parseFeedLanguages(r: Reader): Map<String, List<String>> {
        // A LinkedHashSet removes repeated languages across a channel's feeds while keeping
        // first-seen order.
        val out = HashMap<String, LinkedHashSet<String>>()
        openReader(r).use { j ->
            j.objects {
                var channel: String? = null
                var langs: List<String> = emptyList()
                while (hasNext()) when (nextName()) {
                    "channel" -> channel = str()
                    "languages" -> langs = toStringList()
                    else -> skipValue()
                }
                // Feeds without a channel field are ignored.
                channel?.let { out.getOrPut(it) { LinkedHashSet() }.addAll(langs) }
            }
        }
        return out.mapValues { it.value.toList() }
    }

    /** Channel → best logo URL. */
    fun parseLogos(r: Reader): Map<String, String> {
        // Only logos in use count; a channel-level logo (no feed) beats a feed's,
        // then wider beats narrower, with the width capped.
        val best = HashMap<String, Pair<Int, String>>()
        openReader(r).use { j ->
            j.objects {
                var channel: String? = null
                var url = ""
                var feed: String? = null
                var width = 0
                var inUse = true
                while (hasNext()) when (nextName()) {
                    "channel" -> channel = str()
                    "url" -> url = str().orEmpty()
                    "feed" -> feed = str()
                    "width" -> width = if (peek() == JsonToken.NUMBER) nextInt() else {
                        skipValue()
                        0
                    }
                    "in_use" -> inUse = bool()
                    else -> skipValue()
                }
                // Rows without a channel are skipped; return@objects ends only this object's
                // lambda.
                val ch = channel ?: return@objects
                if (!url.startsWith("http") || !inUse) return@objects
                // For example, a channel-level logo 512 wide scores 100512, and a feed logo 3000
                // wide scores 2000 after the cap, so the channel-level logo wins.
                val score = (if (feed == null) 100_000 else 0) + minOf(width, 2_000)
                val cur = best[ch]
                // Strictly greater replaces, so on equal scores the first logo read is kept.
                if (cur == null || score > cur.first) best[ch] = score to url
            }
        }
        return best.mapValues { it.value.second }
    }

    /**
     * Collects the channel field of every row. download treats a failed fetch of this list as
     * having no blocklist.
     */
    fun parseBlocklist(r: Reader): Set<String> {
        val out = HashSet<String>()
        openReader(r).use { j ->
            j.objects {
                while (hasNext()) {
                    if (nextName() == "channel") {
                        str()?.let(out::add)
                    } else {
                        skipValue()
                    }
                }
            }
        }
        return out
    }

    /**
     * Collects the channel field of every row. build marks channels in this set with guide = true.
     */
    fun parseGuideChannels(r: Reader): Set<String> {
        val out = HashSet<String>()
        openReader(r).use { j ->
            j.objects {
                while (hasNext()) {
                    if (nextName() == "channel") {
                        str()?.let(out::add)
                    } else {
                        skipValue()
                    }
                }
            }
        }
        return out
    }

    /**
     * Countries without a code are dropped. They would be unreachable anyway, since lookups use
     * the code.
     */
    fun parseCountries(r: Reader): List<Country> {
        val out = ArrayList<Country>()
        openReader(r).use { j ->
            j.objects {
                var code = ""
                var name = ""
                var flag = ""
                var languages: List<String> = emptyList()
                while (hasNext()) when (nextName()) {
                    "code" -> code = str().orEmpty()
                    "name" -> name = str().orEmpty()
                    "flag" -> flag = str().orEmpty()
                    "languages" -> languages = toStringList()
                    else -> skipValue()
                }
                if (code.isNotEmpty()) out += Country(code, name, flag, languages)
            }
        }
        return out
    }

    /** Code/name pairs, the code read from the [key] field. */
    fun parseNamed(r: Reader, key: String): List<Named> {
        // download calls this with "code" for languages and "id" for categories.
        val out = ArrayList<Named>()
        openReader(r).use { j ->
            j.objects {
                var code = ""
                var name = ""
                while (hasNext()) when (nextName()) {
                    // The key branch is checked before "name", so passing "name" as key would fill
                    // code and leave name empty.
                    key -> code = str().orEmpty()
                    "name" -> name = str().orEmpty()
                    else -> skipValue()
                }
                if (code.isNotEmpty()) out += Named(code, name)
            }
        }
        return out
    }

    fun parseRegions(r: Reader): List<Region> {
        val out = ArrayList<Region>()
        openReader(r).use { j ->
            j.objects {
                var code = ""
                var name = ""
                var countries: List<String> = emptyList()
                while (hasNext()) when (nextName()) {
                    "code" -> code = str().orEmpty()
                    "name" -> name = str().orEmpty()
                    "countries" -> countries = toStringList()
                    else -> skipValue()
                }
                if (code.isNotEmpty()) out += Region(code, name, countries)
            }
        }
        return out
    }

    //  Building

    /** An adult channel is kept only if it is open, not blocklisted and has a website. */
    fun legalAdult(c: RawChannel, blocked: Set<String>): Boolean =
        (c.nsfw || ADULT in c.categories) && !c.closed && c.id !in blocked && !c.website.isNullOrBlank()

    /**
     * Joins the parsed lists into an Index. Channels without any stream are dropped, and the
     * country, language, region and category lists are trimmed to the values the kept channels
     * use.
     */
    fun build(
        raw: List<RawChannel>,
        streams: Map<String, List<Stream>>,
        feedLangs: Map<String, List<String>>,
        logos: Map<String, String>,
        guides: Set<String>,
        countries: List<Country>,
        languages: List<Named>,
        regions: List<Region>,
        categories: List<Named>,
        now: Long,
        blocked: Set<String> = emptySet(),
    ): Index {
        // Country code to languages, the fallback when a channel has no feed languages.
        val countryLangs = countries.associate { it.code to it.languages }
        // Non-adult channels pass the filter directly, and adult ones pass only through
        // legalAdult. mapNotNull then drops every channel with no entry in streams.
        val chans = raw.asSequence()
            .filter { r -> (!r.nsfw && ADULT !in r.categories) || legalAdult(r, blocked) }
            .mapNotNull { r ->
                streams[r.id]?.let { s ->
                    Channel(
                        r.id,
                        r.name,
                        r.country,
                        r.categories,
                        feedLangs[r.id] ?: countryLangs[r.country].orEmpty(),
                        logos[r.id],
                        s.distinctBy { it.url },
                        r.id in guides,
                        r.network,
                        r.alt,
                    )
                }
            }
            .toMutableList()

        // Name key to position in chans, for non-adult channels only. putIfAbsent keeps the first
        // channel for each key.
        val byName = HashMap<String, Int>()
        chans.forEachIndexed { at, c ->
            if (!isAdult(c)) byName.putIfAbsent(nameKey(c.name), at)
        }
        // Streams keyed by title join the channel with the same name key, or become a channel of their own.
        for ((key, value) in streams) {
            if (!key.startsWith("")) continue
            val name = key.removePrefix("")
            // Titles whose name key is empty are skipped, since they could not be matched or
            // keyed.
            val nk = nameKey(name).takeIf { it.isNotEmpty() } ?: continue
            val at = byName[nk]
            if (at != null) {
                val c = chans[at]
                // Merges the title's streams into the matched channel, keeping the first
                // occurrence of each URL.
                chans[at] = c.copy(streams = (chans[at].streams + value).distinctBy { it.url })
                continue
            }
            // Registers the new channel under its name key, so a later title with the same key
            // merges into it instead of creating another one.
            byName[nk] = chans.size
            chans += Channel("" + nk, name, "", emptyList(), emptyList(), null, value.distinctBy { it.url })
        }

        // Sets of the languages, countries and categories the channels actually use; the filtering
        // below keeps only those.
        val langs = chans.flatMap { it.languages }.toSet()
        val present = chans.map { it.country }.toSet()
        val cats = chans.flatMap { it.categories }.toSet()
        // Each list is sorted by display name, and the adult category is shown as "18+" whatever
        // its source name.
        return Index(
            chans,
            countries.filter { it.code in present }.sortedBy { it.name },
            languages.filter { it.code in langs }.sortedBy { it.name },
            regions.filter { r -> r.countries.any { it in present } }.sortedBy { it.name },
            categories.filter { it.code in cats }
                .map { if (it.code == ADULT) Named(ADULT, "18+") else it }
                .sortedBy { it.name },
            now,
        )
    }

    //  Cache format

    fun encode(i: Index): String {
        // Stores channels and streams as positional arrays to keep the cache small. decode reads
        // the same positions, so both must change together.
        val o = JSONObject()
        o.put("", 1)
        o.put("", i.builtAt)
        val channels = JSONArray()
        for (c in i.channels) {
            val row = JSONArray()
            row.put(c.id)
            row.put(c.name)
            row.put(c.country)
            row.put(JSONArray(c.categories))
            row.put(JSONArray(c.languages))
            // A null logo, network or stream field is stored as an empty string. decode turns
            // blank strings back into null, so a blank value also comes back as null.
            row.put(c.logo.orEmpty())
            // Stored as 1 or 0; decode treats only 1 as true.
            row.put(if (c.guide) 1 else 0)
            row.put(c.network.orEmpty())
            row.put(JSONArray(c.altNames))
            val rowStreams = JSONArray()
            for (s in c.streams) {
                val sr = JSONArray()
                sr.put(s.url)
                sr.put(s.referrer.orEmpty())
                sr.put(s.userAgent.orEmpty())
                sr.put(s.quality.orEmpty())
                sr.put(JSONArray(s.labels))
                rowStreams.put(sr)
            }
            row.put(rowStreams)
            channels.put(row)
        }
        o.put("", channels)
        val countries = JSONArray()
        for (c in i.countries) {
            val row = JSONArray()
            row.put(c.code)
            row.put(c.name)
            row.put(c.flag)
            row.put(JSONArray(c.languages))
            countries.put(row)
        }
        o.put("", countries)
        val languages = JSONArray()
        for (n in i.languages) {
            val row = JSONArray()
            row.put(n.code)
            row.put(n.name)
            languages.put(row)
        }
        o.put("", languages)
        val regions = JSONArray()
        for (r in i.regions) {
            val row = JSONArray()
            row.put(r.code)
            row.put(r.name)
            row.put(JSONArray(r.countries))
            regions.put(row)
        }
        o.put("", regions)
        val categories = JSONArray()
        for (n in i.categories) {
            val row = JSONArray()
            row.put(n.code)
            row.put(n.name)
            categories.put(row)
        }
        o.put("", categories)
        return o.toString()
    }

    /**
     * optString tolerates non-string elements and returns their string form.
     */
    private fun JSONArray.strs(): List<String> = (0 until length()).map { optString(it) }

    /**
     * Throws on any missing key or malformed row. readCache catches that and treats the cache as
     * absent.
     */
    fun decode(s: String): Index {
        val o = JSONObject(s)

        // Reads a top-level array whose elements are each arrays.
        fun arr(key: String): List<JSONArray> {
            val a = o.getJSONArray(key)
            return (0 until a.length()).map { a.getJSONArray(it) }
        }

        val rows = o.getJSONArray("")
        val channels = ArrayList<Channel>(rows.length())
        for (n in 0 until rows.length()) {
            val a = rows.getJSONArray(n)
            // Position 9 holds the stream rows, written last in encode.
            val ss = a.getJSONArray(9)
            channels += Channel(
                a.getString(0),
                a.getString(1),
                a.getString(2),
                a.getJSONArray(3).strs(),
                a.getJSONArray(4).strs(),
                a.getString(5).ifBlank { null },
                (0 until ss.length()).map { k ->
                    val sa = ss.getJSONArray(k)
                    Stream(
                        sa.getString(0),
                        sa.getString(1).ifBlank { null },
                        sa.getString(2).ifBlank { null },
                        sa.getString(3).ifBlank { null },
                        sa.getJSONArray(4).strs(),
                    )
                },
                a.getInt(6) == 1,
                a.getString(7).ifBlank { null },
                a.getJSONArray(8).strs(),
            )
        }
        val countries = arr("").map {
            Country(it.getString(0), it.getString(1), it.getString(2), it.getJSONArray(3).strs())
        }
        val languages = arr("").map { Named(it.getString(0), it.getString(1)) }
        val regions = arr("").map { Region(it.getString(0), it.getString(1), it.getJSONArray(2).strs()) }
        val categories = arr("").map { Named(it.getString(0), it.getString(1)) }
        return Index(channels, countries, languages, regions, categories, o.getLong(""))
    }

    //  Storage and download

    private fun dir(ctx: Context): File = File(ctx.filesDir, "livetv").also { it.mkdirs() }

    private fun cacheFile(ctx: Context) = File(dir(ctx), "index-v2.json.gz")

    /**
     * Blocking call that must run off the main thread. A non-success status throws IOException
     * with the file name and code, and parse runs while the body is still open, before use closes
     * the response.
     */
    private fun <T> fetch(name: String, parse: (Reader) -> T): T =
        http.newCall(Request.Builder().url(API + name).header("User-Agent", "").build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("$name: HTTP ${resp.code}")
            // A 64 KiB buffered reader feeds the streaming parser, so large files are never held
            // whole in memory.
            parse(resp.body!!.charStream().buffered(65536))
        }

    /**
     * Any failure while reading, unzipping or decoding gives null, so load treats a corrupt cache
     * the same as no cache.
     */
    internal fun readCache(ctx: Context): Index? = runCatching {
        val file = cacheFile(ctx).takeIf { it.isFile } ?: return null
        GZIPInputStream(FileInputStream(file)).reader(Charsets.UTF_8).buffered().use { decode(it.readText()) }
    }.getOrNull()

    /**
     * Every failure is swallowed. The next load finds no fresh cache and downloads again.
     */
    internal fun writeCache(ctx: Context, i: Index) {
        runCatching {
            // Written to a temporary file first so a failed write leaves the old cache intact.
            val tmp = File(dir(ctx), "index.tmp")
            GZIPOutputStream(FileOutputStream(tmp)).writer(Charsets.UTF_8).buffered().use { it.write(encode(i)) }
            // The temporary file replaces the cache only after the whole index has been written.
            tmp.renameTo(cacheFile(ctx))
        }
    }

    /**
     * Blocking. The channels, streams, feeds, countries, languages, regions and categories lists
     * are required and any failure there propagates. Logos, guides, the blocklist and the playlist
     * fall back to empty on failure.
     */
    fun download(withGuides: Boolean, progress: (String) -> Unit = {}): Index {
        progress("Channels\u2026")
        var raw = fetch("channels.json") { parseChannels(it) }
        progress("Streams\u2026")
        val streams = fetch("streams.json") { parseStreams(it) }
        progress("Languages\u2026")
        val feeds = fetch("feeds.json") { parseFeedLanguages(it) }
        progress("Logos\u2026")
        // Catches Throwable, so any failure here leaves every channel without a logo instead of
        // failing the download.
        val logos = try {
            fetch("logos.json") { parseLogos(it) }
        } catch (e: Throwable) {
            emptyMap()
        }
        val guides = if (withGuides) {
            try {
                progress("TV guides\u2026")
                fetch("guides.json") { parseGuideChannels(it) }
            } catch (e: Throwable) {
                emptySet()
            }
        } else {
            emptySet()
        }
        progress("Countries\u2026")
        val countries = fetch("countries.json") { parseCountries(it) }
        val languages = fetch("languages.json") { parseNamed(it, "code") }
        val regions = fetch("regions.json") { parseRegions(it) }
        val categories = fetch("categories.json") { parseNamed(it, "id") }
        // Null here means the blocklist could not be fetched, which is different from an empty
        // blocklist.
        val blocked = try {
            fetch("blocklist.json") { parseBlocklist(it) }
        } catch (e: Throwable) {
            null
        }
        // Without the blocklist no adult channel can be vetted, so all are dropped.
        if (blocked == null) raw = raw.filter { !it.nsfw && ADULT !in it.categories }
        // Passing an empty set is harmless when the blocklist failed, because adult channels were
        // already removed from raw.
        val index = build(
            raw, streams, feeds, logos, guides, countries, languages, regions, categories,
            System.currentTimeMillis(), blocked ?: emptySet(),
        )
        // The playlist is read whole as a string, not streamed, and any failure merges nothing.
        val freeTv = try {
            progress("Free-TV\u2026")
            http.newCall(Request.Builder().url(FREE_TV).header("User-Agent", "").build()).execute().use { resp ->
                if (resp.isSuccessful) parseM3u(resp.body!!.string()) else emptyList()
            }
        } catch (e: Throwable) {
            emptyList()
        }
        return mergeFreeTv(index, freeTv)
    }

    /** The loaded index, or the one on disk. */
    fun cached(ctx: Context): Index? =
        (state.value as? Load.Ready)?.index ?: readCache(ctx.applicationContext)

    suspend fun load(ctx: Context, force: Boolean = false) {
        withContext(Dispatchers.IO) {
            val app = ctx.applicationContext
            val old = readCache(app)
            // The cache is served without a download unless force is set. For example, an index
            // built 10 hours ago is used, and one built 30 hours ago triggers a download.
            if (old != null && !force && System.currentTimeMillis() - old.builtAt < INDEX_TTL_MS) {
                _state.value = Load.Ready(old)
                return@withContext
            }
            try {
                // Each progress label from download becomes a Loading state.
                val fresh = download(true) { _state.value = Load.Loading(it) }
                // The cache is written before Ready is published, so a later cached call can also
                // find it on disk.
                writeCache(app, fresh)
                _state.value = Load.Ready(fresh)
            } catch (e: Exception) {
                // After a failed download a stale cache is still shown, marked offline; Failed is
                // reported only when there is nothing to show.
                _state.value = if (old != null) {
                    Load.Ready(old, offline = true, note = e.message)
                } else {
                    Load.Failed(e.message ?: e.toString())
                }
            }
        }
    }

    //  Preferences

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("livetv", Context.MODE_PRIVATE)

    fun initPrefs(ctx: Context) {
        if (loadedPrefs) return
        // Set before the reads, so any later call returns at the check above.
        loadedPrefs = true
        val p = prefs(ctx)
        favourites.value = (p.getStringSet("", emptySet()) ?: emptySet()).toSet()
        recents.value = p.getString("recent", "").orEmpty().split(*charArrayOf()).filter { it.isNotBlank() }
        // Each saved dead line is a millisecond time and a URL separated by a tab. Lines that are
        // malformed or older than DEAD_TTL_MS are dropped.
        for (line in p.getString("dead", "").orEmpty().split(*charArrayOf())) {
            val at = line.substringBefore('\t').toLongOrNull()
            val url = line.substringAfter('\t', "")
            if (at != null && url.isNotEmpty() && System.currentTimeMillis() - at < DEAD_TTL_MS) dead[url] = at
        }
        // Stored last, so saveDead can write only after the saved dead list has been read into
        // dead.
        appCtx = ctx.applicationContext
    }

    /**
     * Toggles on a copy, then publishes and saves the new set. apply writes preferences
     * asynchronously.
     */
    fun toggleFavourite(ctx: Context, id: String) {
        val set = favourites.value.toMutableSet()
        // add returns false when the id is already present, so a second toggle removes it.
        if (!set.add(id)) set.remove(id)
        favourites.value = set
        prefs(ctx).edit().putStringSet("", set).apply()
    }

    fun pushRecent(ctx: Context, id: String) {
        // Moves id to the front and caps the list at 40. For example, [a, b, c] with b pushed
        // becomes [b, a, c].
        val list = (listOf(id) + recents.value.filter { it != id }).take(40)
        recents.value = list
        prefs(ctx).edit().putString("recent", list.joinToString("\n")).apply()
    }

    fun markDead(url: String) {
        // Records the time of the failure, which isDead compares against DEAD_TTL_MS.
        dead[url] = System.currentTimeMillis()
        saveDead()
    }

    fun markAlive(url: String) {
        // Writes only when an entry was actually removed.
        if (dead.remove(url) != null) saveDead()
    }

    /**
     * A copy, so sorting in streamOrder does not see concurrent marks.
     */
    fun deadSnapshot(): Map<String, Long> = HashMap(dead)

    /**
     * Persists at most the 500 most recently failed URLs, newest first. Older marks are lost when
     * the app restarts.
     */
    private fun saveDead() {
        val ctx = appCtx ?: return
        prefs(ctx).edit().putString(
            "dead",
            dead.entries.sortedByDescending { it.value }.take(500).joinToString("\n") { "${it.value}\t${it.key}" },
        ).apply()
    }

    //  Playback

    fun play(ctx: Context, c: Channel) {
        // Ensures the dead map and appCtx are loaded before the streams are ranked and this
        // channel is recorded as recent.
        initPrefs(ctx)
        LiveCheck.init(ctx.applicationContext)
        // Ranks by dead marks and the check status from LiveCheck, so the first stream is the best
        // candidate.
        val order = streamOrder(c.streams, deadSnapshot(), System.currentTimeMillis(), LiveCheck::statusOf)
        // A channel with no streams returns without being recorded in recents.
        val first = order.firstOrNull() ?: return
        pushRecent(ctx, c.id)
        // Stores the whole ordered list with the channel name. The player is then started with the
        // first stream's URL and headers.
        LivePlayback.current = LivePlayback.Session(c.name, order)
        MediaPlayerActivity.start(
            ctx,
            first.url,
            c.name,
            false,
            referer = first.referrer,
            poster = c.logo,
            userAgent = first.userAgent,
        )
    }
}
