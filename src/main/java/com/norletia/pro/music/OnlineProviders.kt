package com.norletia.pro.music

import java.io.UnsupportedEncodingException
import java.util.Locale

object OnlineProviders {

    val ALL: List<OnlineProvider> = listOf(
        DailymotionProvider,
        SpotifyProvider,
        SoundCloudProvider,
        WebPlayerProvider("audiomack", "Audiomack", listOf("audiomack.com")),
        WebPlayerProvider("jiosaavn", "JioSaavn", listOf("jiosaavn.com")),
        WebPlayerProvider("gaana", "Gaana", listOf("gaana.com")),
        WebPlayerProvider("applemusic", "Apple Music", listOf("music.apple.com")),
        WebPlayerProvider(
            "amazonmusic", "Amazon Music",
            listOf("music.amazon.in", "music.amazon.com"),
        ),
        WebPlayerProvider("deezer", "Deezer", listOf("deezer.com")),
        WebPlayerProvider("wynk", "Wynk Music", listOf("wynk.in")),
    )

    /** Provider for a given direct track URL, or null if no provider claims
     *  the host. Matches the registered host exactly or as a subdomain, so
     *  look-alike hosts can't inherit a provider; among overlapping
     *  registrations the longest (most specific) host wins. */
    fun forUrl(url: String?): OnlineProvider? {
        val host = try {
            // A relative or opaque URL has no host and a malformed one throws, so both end as ""
            // and get no provider.
            java.net.URI(url.orEmpty()).host.orEmpty().lowercase().removePrefix("www.")
        } catch (t: Throwable) { "" }
        if (host.isEmpty()) return null
        // Longest registered host first, so a more specific host beats a broader one, and ties
        // keep ALL order. "sub.deezer.com" matches "deezer.com", but "notdeezer.com" does not.
        return ALL.sortedByDescending { p -> p.hosts.maxOf { it.length } }
            .firstOrNull { p -> p.hosts.any { h -> host == h || host.endsWith(".$h") } }
    }

    fun byId(id: String): OnlineProvider? = ALL.find { it.id == id }

    /** "h:mm:ss" / "m:ss" from raw seconds. */
    fun fmt(sec: Long): String = when {
        // Zero or negative counts show nothing rather than "0:00".
        sec <= 0 -> ""
        // For example, 3725 gives "1:02:05", and under an hour 125 gives "2:05".
        sec / 3600 > 0 -> "%d:%02d:%02d".format(Locale.US, sec / 3600, sec % 3600 / 60, sec % 60)
        else -> "%d:%02d".format(Locale.US, sec % 3600 / 60, sec % 60)
    }

    /** Cheap blocking GET with its own timeout. Null on any failure. */
    fun get(url: String, timeoutMs: Int = 7000): String? = try {
        (java.net.URL(url).openConnection() as java.net.HttpURLConnection).run {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36",
            )
            // Non-2xx answers give null, and the connection is closed even when reading fails.
            try {
                if (responseCode in 200..299) inputStream.bufferedReader().use { it.readText() }
                else null
            } finally { disconnect() }
        }
    } catch (t: Throwable) { null }

    // Provider artwork, cached per process.
    private val thumbs = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Thumbnail via the provider's OEmbed endpoint (returns {thumbnail_url}).
     *  "" = no artwork. Blank results are not cached, so a failure retries on
     *  the next call. */
    @Throws(UnsupportedEncodingException::class)
    fun oembedThumb(endpoint: String, pageUrl: String): String {
        // Non-HTTPS pages get no artwork and send no request.
        if (!pageUrl.startsWith("https://")) return ""
        thumbs[pageUrl]?.let { return it }
        val res = get(endpoint + java.net.URLEncoder.encode(pageUrl, "UTF-8"), timeoutMs = 5000)
            ?.let {
                // Malformed JSON or a missing key ends as "".
                runCatching { org.json.JSONObject(it).optString("thumbnail_url") }
                    .getOrDefault("")
            }.orEmpty()
        if (res.isNotBlank()) thumbs[pageUrl] = res
        return res
    }

    /** What the "Up next" tab shows for [itemId] in [p]:
     *  1) provider-native related items;
     *  2) if none, a provider search for [OnlineNow.query], without [itemId] itself.
     *  Only providers that [OnlineProvider.suggests] are asked. */
    fun upNext(
        p: OnlineProvider?,
        itemId: String,
        title: String,
        artist: String,
        hl: String,
    ): List<YtRelated.Item> {
        if (p == null) return emptyList()
        val primary = if (p.suggests && itemId.isNotBlank()) p.related(itemId, hl) else emptyList()
        val query = OnlineNow.query(title, artist)
        // Search runs only when related gave nothing, so the list holds one source, never both.
        val yt = if (primary.isEmpty() && p.suggests) {
            p.search(query, hl).filter { it.id != itemId }
        } else emptyList()
        return OnlineNow.safe(primary + yt)
    }
}
