package com.norletia.pro.aviantv

import java.io.IOException
import java.util.UUID
import okhttp3.Request

/**
 * Supplemental free feeds merged into the main channel list.
 */
object Sources {
    data class Src(val id: String, val name: String, val url: String, val epg: String? = null)
    // merge() below works on any m3u/xmltv source listed here.
    val LIST = listOf(
        Src("pluto", "Pluto TV", "https://i.mjh.nz/PlutoTV/all.m3u8", "https://i.mjh.nz/PlutoTV/all.xml.gz"),
    )
    /** Pluto channel id inside a jmp2.uk playlist URL; plutoDirect() turns it into a direct
     *  Stitcher HLS URL whose `{UUID}` placeholders are filled in by live(). */
    private val PLU = Regex("""jmp2\.uk/plu-([0-9a-f]{24})""")
    /**
     * Lazy, so one random UUID is made per process and shared by every live() call. deviceId and
     * sid are therefore the same for all Pluto channels.
     */
    private val uuid by lazy { UUID.randomUUID().toString() }
    /** Direct Stitcher URL for a Pluto channel, or null when [u] is not one. */
    fun plutoDirect(u: String): String? {
        val m = PLU.find(u) ?: return null
        return "https://service-stitcher.clusters.pluto.tv/stitch/hls/channel/${m.groupValues[1]}" +
            "/master.m3u8?advertisingId=&appName=web&appVersion=unknown&architecture=&buildVersion=&clientTime=0" +
            "&deviceDNT=0&deviceId={UUID}&deviceMake=Chrome&deviceModel=web&deviceType=web&deviceVersion=unknown" +
            "&includeExtendedEvents=false&sid={UUID}&userId=&serverSideAds=true"
    }
    fun live(u: String): String {
        if (u.contains("{UUID}")) return u.replace("{UUID}", uuid)
        return u
    }
    /** Display name for a source id. */
    fun name(id: String) = if (id == "iptv-org") "iptv-org" else LIST.find { it.id == id }?.name ?: id
    /** EPG URL for a source id. */
    fun epgUrl(id: String) = LIST.find { it.id == id }?.epg
    /** Fallback category for channels whose groups match nothing in CAT. */
    val extraCategories = listOf(Named("general", "General"))

    private val CAT = listOf(
        "news" to "news", "sport" to "sports", "movie" to "movies", "film" to "movies",
        "cinema" to "movies", "kid" to "kids", "family" to "family", "anim" to "animation",
        "cartoon" to "animation", "music" to "music", "comedy" to "comedy",
        "docu" to "documentary", "history" to "documentary", "nature" to "outdoor",
        "outdoor" to "outdoor", "travel" to "travel", "food" to "cooking", "cook" to "cooking",
        "faith" to "religious", "relig" to "religious", "busin" to "business", "financ" to "business",
        "classic" to "classic", "retro" to "classic", "series" to "series", "drama" to "series", "crime" to "series",
        "reality" to "entertainment", "game" to "entertainment", "entertain" to "entertainment",
        "lifestyle" to "lifestyle", "home" to "lifestyle", "science" to "science", "tech" to "science",
        "weather" to "weather", "shop" to "shop", "educ" to "education", "learn" to "education",
        "culture" to "culture", "auto" to "auto", "car" to "auto", "legisl" to "legislative",
        // Local/regional groups have no better pill.
        "local" to "general",
    )
    fun category(g: String): String? {
        val k = g.lowercase()
        // The first substring in CAT order wins, e.g. "Kids Movies" → "movies", since "movie"
        // comes before "kid". Returns null when nothing matches.
        return CAT.firstOrNull { k.contains(it.first) }?.second
    }

    private val SUFFIX = Regex("""\s*(\((?:[A-Z]{2}|Geo|geo|720p|1080p|480p|360p|576p|Opt\.? ?\d*)\)|\[[^]]*]|\b(HD|FHD|UHD|4K|SD|Geo)\b)\s*""", RegexOption.IGNORE_CASE)
    /** Name key stable enough to dedupe the same channel across sources AND quality/
     * region suffix variants (e.g. "Arirang (Opt 1)" vs "Arirang (Opt 3)"). */
    fun key(name: String, country: String) =
        Repo.norm(SUFFIX.replace(name, " ")).replace(Regex("[^\\p{L}\\p{N}]+"), "") + "|" + country

    /** base (часть ключа до "|") для fallback-матча country-варианта. */
    private fun baseKey(k: String) = k.substringBefore('|')

    // Regional-indicator flag → ISO code ("🇪🇸" → "ES").
    private fun flagToCode(s: String): String? {
        val cps = s.codePoints().toArray().filter { it in 0x1F1E6..0x1F1FF }
        // Only the first two regional indicators are read. Fewer than two gives null.
        return if (cps.size >= 2) String(charArrayOf((cps[0] - 0x1F1E6 + 'A'.code).toChar(), (cps[1] - 0x1F1E6 + 'A'.code).toChar())) else null
    }

    /** Fetch + merge all sources into the iptv-org list (overlapping names/same stream joined). */
    fun merge(chans: ArrayList<Channel>, countries: List<Country>, cl: Map<String, List<String>>,
              progress: (String) -> Unit, stat: (String, Int) -> Unit, onMerged: () -> Unit = {}) {
        val byName = countries.associateBy { Repo.norm(it.name) }
        val extraCountry = byName + mapOf("united states" to countries.find { it.code == "US" },
            "usa" to countries.find { it.code == "US" }, "uk" to countries.find { it.code == "GB" })
            .mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        val validCodes = countries.map { it.code }.toSet()
        // Every URL already in the list. New streams found here are dropped, so a merged channel
        // never gets a duplicate URL, and a channel whose streams are all known is skipped.
        val knownStreams = HashSet<String>(40000).apply { chans.forEach { c -> c.streams.forEach { add(it.url) } } }
        val streamMap = HashMap<String, Int>(40000).apply { chans.forEachIndexed { i, c -> c.streams.forEach { put(it.url, i) } } }
        val keyBase = HashMap<String, Int>(40000)
        // putIfAbsent keeps the first channel for a key; altNames index the same channel.
        val keyMap = HashMap<String, Int>(40000).apply { chans.forEachIndexed { i, c -> putIfAbsent(key(c.name, c.country), i)
            keyBase.putIfAbsent(baseKey(key(c.name, "")), i)   // без-country query тоже должен матчить country-варианты
            c.altNames.forEach { putIfAbsent(key(it, c.country), i) } } }
        for (src in LIST) {
            progress("Adding ${src.name}…")
            // Up to 2 attempts; an I/O failure waits a little longer before each retry.
            val m3u = (0 until 2).firstNotNullOfOrNull { attempt ->
                try {
                    Repo.http.newCall(Request.Builder().url(src.url).header("User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
                    ).build()).execute().use { if (it.isSuccessful) it.body!!.string() else null }
                } catch (e: IOException) {
                    // Waits 1 s after the first I/O failure and 2 s after the second. A
                    // non-success response gives null and retries with no wait. If both attempts
                    // fail, the source is skipped.
                    Thread.sleep(1000L * (attempt + 1))
                    null
                }
            } ?: continue
            var added = 0; var merged = 0
            for (c in Repo.parseM3u(m3u, src.id, keepRaw = true)) {
                // The source id prefix is added only when the source has an EPG, e.g. "pluto" +
                // "abc" → "pluto|abc". Without an EPG the id is dropped.
                val tagged = c.copy(epgId = if (c.epgId != null && src.epg != null) "${src.id}|${c.epgId}" else null)
                // Every parsed channel is expected to carry at least one stream.
                tagged.streams.first()
                // Pluto channels get the direct Stitcher URL first and keep the
                // original URL as fallback.
                val streams = tagged.streams.flatMap {
                    val d = plutoDirect(it.url)
                    // The direct URL is placed first so it is tried before the jmp2 URL.
                    if (d != null) listOf(it.copy(url = d), it) else listOf(it)
                }.filter { it.url !in knownStreams }
                if (streams.isEmpty()) continue
                // Country: the channel's own if known, else from the group name, a flag
                // in the group, or a "(XX)" suffix in the channel name.
                val g = c.categories.firstOrNull().orEmpty()
                // A country code is kept only if it is in validCodes; otherwise the fallbacks
                // below are tried in order.
                var countryCode = c.country.takeIf { it in validCodes }.orEmpty()
                if (countryCode.isEmpty()) {
                    countryCode = extraCountry[Repo.norm(g)]?.code
                        ?: flagToCode(g)
                        ?: Regex("\\(([A-Z]{2})\\)").find(c.name)?.groupValues?.get(1)?.takeIf { it in validCodes }
                        ?: ""
                }
                // These feeds carry US channels; with no other country signal, use that.
                if (countryCode.isEmpty() && (src.id == "samsungus" || src.id == "tubi" || src.id == "vizio" || src.id == "roku")) countryCode = "US"
                // Mapped groups are deduped; "general" is used when none match.
                val cats = c.categories.mapNotNull { category(it) }.distinct().ifEmpty { listOf("general") }
                // Strip trailing country/geo/quality tags ONLY (never real title words).
                val name = Regex("\\s*\\((?:[A-Z]{2})\\)\\s*(Geo)?\\s*$").replace(c.name, "").trim().ifBlank { c.name }
                // Dedupe by STREAM first, then by country key (exact, else country-agnostic
                // base — same channel when one источник omits country that another sets).
                val k = key(name, countryCode)
                // Match order is an existing stream URL, then the exact name|country key, then the
                // base fallback. Bases under 3 characters never match. With a country set, only
                // the same base stored with an empty country can match, so two different countries
                // are never joined.
                val idx = c.streams.firstNotNullOfOrNull { streamMap[it.url] }
                    ?: keyMap[k]
                    // base-фолбэк: короткие базы (< 3 символов) не матчим вовсе; без country
                    // ищем в keyBase, с country — только запись той же базы без country.
                    ?: if (baseKey(k).length < 3) null
                       else if (countryCode.isEmpty()) keyBase[baseKey(k)] else keyMap["${baseKey(k)}|" ]
                knownStreams.addAll(streams.map { it.url })
                val i = idx
                if (i != null) {
                    val ch = chans[i]
                    // The existing name, country and categories stay. Only streams are appended,
                    // and a missing logo and epgId are filled in.
                    chans[i] = ch.copy(streams = ch.streams + streams, logo = ch.logo ?: c.logo,
                        epgId = ch.epgId ?: tagged.epgId)
                    // New URLs point at this channel so later entries carrying them merge here.
                    streams.forEach { streamMap[it.url] = i }; merged++
                } else {
                    // e.g. "pluto:abc" with an epgId, else "pluto:" plus the dedupe key.
                    val iptvId = if (c.epgId != null) src.id + ":" + c.epgId else src.id + ":" + k
                    val lang = tagged.languages.ifEmpty { cl[countryCode].orEmpty() }
                    chans.add(Channel(iptvId, name, countryCode, cats, lang, tagged.logo, streams, null, emptyList(), src.id, null, tagged.epgId))
                    streams.forEach { streamMap[it.url] = chans.size - 1 }
                    keyMap[k] = chans.size - 1
                    // putIfAbsent so the first channel with this base stays the fallback target.
                    keyBase.putIfAbsent(baseKey(k), chans.size - 1)   // fallback-индекс по базе
                    added++
                }
            }
            // Reported per source: new channels under the id, merged ones under id + "_merged".
            stat(src.id, added); stat("${src.id}_merged", merged); onMerged()
        }
    }
}
