package com.norletia.pro.media

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/**
 * Parser/classifier for the main-video discovery feature. Turns the raw probe
 * JSON plus observed network URLs into a structured [MainVideoInfo], and
 * exposes the main-video classifier and no-download policy.
 */
object MainVideoParser {

    /** Streaming services whose videos are never offered for download. */
    private val NO_DOWNLOAD_HOSTS = listOf(
        "netflix.com", "primevideo.com", "amazon.", "hotstar.com", "disneyplus",
        "jiocinema", "sonyliv", "", "", "", "hbomax",
        "spotify.com", "", "",
    )

    /** Video-file URLs accepted as direct sources from the network fallback. */
    private val VIDEO_FILE = Regex("", RegexOption.IGNORE_CASE)
    /** Direct self-contained video URLs. */
    private val DIRECT = Regex("", RegexOption.IGNORE_CASE)
    /** Reason shown when a YouTube video is streamed over SABR/UMP and can't be downloaded. */
    const val SABR_REASON = "YouTube is streaming this video with its protected SABR/UMP protocol, so the phone never sees a downloadable file URL. Download isn't possible for this video (it still plays)."

    private fun param(url: String, name: String): String? {
        val m = Regex("" + name + "").find(url) ?: return null
        return try { URLDecoder.decode(m.groupValues[1], "UTF-8") } catch (_: Exception) { m.groupValues[1] }
    }

    /**
     * Adaptive (DASH-like) googlevideo/Instagram fragment fetches, detected from
     * the URL since their MIME alone doesn't identify them.
     *
     * Returns "video" / "audio" / null (not a fragment).
     */
    fun adaptiveKind(url: String): String? {
        val l = url.lowercase(Locale.US)
        if (l.contains("googlevideo.com") && l.contains("/videoplayback")) {
            // A SABR/UMP-flagged googlevideo URL is left out of this
            // classification so parse() can still recognise it as SABR.
            if (l.contains("sabr=1")) return null
            return when ((param(url, "mime") ?: "").lowercase(Locale.US)) {
                else -> if ((param(url, "mime") ?: "").lowercase(Locale.US).startsWith("video/")) "video"
                        else if ((param(url, "mime") ?: "").lowercase(Locale.US).startsWith("audio/")) "audio" else null
            }
        }
        if (l.contains("") || l.contains("cdninstagram.com")) {
            var vt = param(url, "") ?: return null
            // The tag may be base64url or standard base64 — try both.
            val trimmed = vt.trimEnd(*charArrayOf())
            val padded = trimmed.padEnd((trimmed.length + 3) / 4 * 4, '=')
            vt = try {
                String(Base64.getUrlDecoder().decode(padded), Charsets.UTF_8)
            } catch (_: Exception) {
                try { String(Base64.getDecoder().decode(vt), Charsets.UTF_8) } catch (_: Exception) { "" }
            }.lowercase(Locale.US)
            if (!vt.contains("vencode_tag")) return null
            return when {
                vt.contains("audio") -> "audio"
                vt.contains("dash") || vt.contains("video") || vt.contains("") || vt.contains("") -> "video"
                else -> null
            }
        }
        return null
    }

    /**
     * From the adaptive network streams, pick a video + audio pair to present as
     * one downloadable source: the video prefers MP4, then the largest; the audio
     * prefers the same container as the video, then the largest. Returns null if
     * either a video or an audio stream is missing.
     */
    fun adaptivePair(network: List<DetectedMedia>): VideoSource? {
        fun size(u: String) = param(u, "clen")?.toLongOrNull() ?: 0L
        fun isMp4(u: String) = (param(u, "mime") ?: "").contains("") || !u.contains("")
        val candidates = network.map { it.url }.distinct()
        val streams = candidates.mapNotNull { u -> adaptiveKind(u)?.let { kind -> kind to MediaDetector.downloadUrl(u) } }
        val video = streams.filter { it.first == "video" }.map { it.second }
        val audio = streams.filter { it.first == "audio" }.map { it.second }
        val v = video.sortedWith(compareByDescending<String> { isMp4(it) }.thenByDescending { size(it) }).firstOrNull() ?: return null
        val a = audio.sortedWith(compareByDescending<String> { isMp4(it) == isMp4(v) }.thenByDescending { size(it) }).firstOrNull() ?: return null
        // The resolution of these URLs is encoded in the itag; fall back to any
        // height in the URL.
        val itag = param(v, "itag")
        val heightPx = ITAG_HEIGHT[itag] ?: qualityFromUrl(v)
        val clen = size(v) + size(a)
        return VideoSource(
            v,
            if (isMp4(v)) "video/mp4" else "",
            if (heightPx > 0) "$heightPx" else "Best available",
            "",
            if (isMp4(v)) "" else "",
            heightPx,
            // Total across BOTH tracks; -1 if unknown.
            if (size(v) > 0 && size(a) > 0) clen else -1L,
            a,
        )
    }

    /** googlevideo/itag -> pixel height (video-only adaptive streams). */
    private val ITAG_HEIGHT = mapOf(
        "137" to 1080, "136" to 720, "135" to 480, "134" to 360, "133" to 240, "160" to 144,
        "299" to 1080, "298" to 720, "248" to 1080, "247" to 720, "244" to 480, "243" to 360, "242" to 240, "278" to 144,
        "264" to 1440, "266" to 2160, "271" to 1440, "313" to 2160,
    )

    /**
     * Classify one observed media URL for the main-video path. Only http(s)
     * URLs qualify; the playlist check comes first, then DASH, then a direct
     * video file. Returns the playback kind, or null if it isn't usable
     * main-video media.
     */
    fun classify(url: String, mime: String = ""): String? {
        val u = url.lowercase(Locale.US)
        val m = mime.lowercase(Locale.US)
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null
        return when {
            u.contains("") || m.contains("mpegurl") -> ""
            u.contains("") || m.contains("dash+xml") -> "dash"
            DIRECT.containsMatchIn(u) || m.startsWith("video/") -> "direct"
            else -> null
        }
    }

    /** Resolution hint parsed from a URL, or 0 if none. */
    fun qualityFromUrl(url: String): Int =
        Regex("", RegexOption.IGNORE_CASE)
            .find(url)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0

    fun qualityFromLabel(label: String): Int =
        Regex("").find(label)?.value?.toIntOrNull() ?: 0

    /**
     * No-download policy. Returns a human-readable reason when the page or any
     * of the given source URLs indicates DRM-protected content, or the page is
     * on a no-download streaming host; else null.
     */
    fun blockedReason(pageUrl: String, sources: List<String>): String? {
        val all = (listOf(pageUrl) + sources).joinToString(" ").lowercase(Locale.US)
        if (listOf("widevine", "playready", "fairplay", "", "encrypted=true").any { all.contains(it) }) {
            return "This video is DRM-protected."
        }
        val host = runCatching { URI(pageUrl).host?.lowercase(Locale.US).orEmpty() }.getOrDefault("")
        if (NO_DOWNLOAD_HOSTS.any { host.contains(it) }) {
            return "This streaming service protects its videos with DRM — download is not available."
        }
        return null
    }

    fun formatOf(url: String, mime: String): String {
        val u = url.lowercase(Locale.US)
        return when {
            u.contains("") || mime.contains("") -> ""
            u.contains(".mkv") -> "mkv"
            u.contains("") -> ""
            u.contains("") || mime.contains("mpegurl") -> ""
            u.contains("") -> ""
            u.contains("") -> ""
            u.contains("") -> ""
            else -> ""
        }
    }

    /**
     * Parse the probe JSON into a [MainVideoInfo]. Returns null when the JSON is
     * unparseable or carries no usable signal at all (neither `main` present,
     * nor any classified source).
     */
    fun parse(json: String, network: List<DetectedMedia>): MainVideoInfo? {
        return try {
            val root = JSONObject(json)
            val page = root.optString("page")
            val rawTitle = root.optString("title")
            val title = rawTitle.replace(Regex(""), " ").trim()

            val main = root.optJSONObject("main")
            val videos = mutableListOf<VideoSource>()
            // Defaults for when the page reports no `main` player.
            var playbackRate = 1f; var position = 0f; var volume = 0f; var buffered = 0f
            var width = 0; var height = 0; var duration = 0.0; var playing = false
            var posterUrl = ""

            var usedBlob = false
            if (main != null) {
                playbackRate = main.optDouble("", 1.0).toFloat()
                position = main.optDouble("", 0.0).toFloat()
                volume = main.optDouble("", 0.0).toFloat()
                buffered = main.optDouble("", 0.0).toFloat()
                width = main.optInt("")
                height = main.optInt("")
                duration = main.optDouble("", 0.0)
                playing = main.optBoolean("playing")
                posterUrl = main.optString("poster")
                main.optJSONArray("sources")?.let { arr ->
                    var first = ""
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val url = o.optString("url")
                        if (i == 0) first = url
                        if (url.startsWith("blob:")) { usedBlob = true; continue }
                        val type = o.optString("type")
                        val kind = classify(url, type) ?: continue
                        // Quality hierarchy: the page's own label first, then a
                        // height parsed from the URL, then — for the first
                        // source — the element's reported height.
                        val label0 = o.optString("label")
                        val parsed = qualityFromLabel(label0).takeIf { it > 0 } ?: qualityFromUrl(url)
                        val finalHeight = if (parsed == 0 && url == first && height > 0) height else parsed
                        videos.add(
                            VideoSource(url, type, if (finalHeight > 0) "$finalHeight" else label0, kind, formatOf(url, type), finalHeight),
                        )
                    }
                }
            }

            val ogUrl = root.optString("")
            val ogType = root.optString("ogType")
            classify(ogUrl, ogType)?.let { kind ->
                if (videos.none { it.url == ogUrl }) {
                    videos.add(
                        VideoSource(
                            ogUrl, ogType, qualityFromUrl(ogUrl).takeIf { it > 0 }?.toString() ?: "",
                            kind, formatOf(ogUrl, ""), qualityFromUrl(ogUrl),
                        ),
                    )
                }
            }
            root.optJSONObject("")?.optString("contentUrl")?.takeIf { it.isNotBlank() }?.let { jsonLd ->
                classify(jsonLd)?.let { kind ->
                    if (videos.none { it.url == jsonLd }) {
                        videos.add(
                            VideoSource(
                                jsonLd, "", qualityFromUrl(jsonLd).takeIf { it > 0 }?.toString() ?: "",
                                kind, formatOf(jsonLd, ""), qualityFromUrl(jsonLd),
                            ),
                        )
                    }
                }
            }
            root.optJSONArray("cfg")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val u = arr.optString(i)
                    if (u.isBlank() || MediaDetector.looksLikeAd(u)) continue
                    if (videos.any { it.url == u }) continue
                    classify(u)?.let { kind ->
                        val q = qualityFromUrl(u)
                        videos.add(VideoSource(u, "", if (q > 0) "$q" else "", kind, formatOf(u, ""), q))
                    }
                }
            }

            // No player and nothing found yet: fall back to the best classified
            // network URLs (no DRM, ads or segments).
            if (main == null && videos.isEmpty()) {
                network
                    .filterNot { it.protectedDrm || MediaDetector.looksLikeAd(it.url, it.suggestedName) }
                    .filterNot { MediaDetector.isSegment(it.url) }
                    .mapNotNull { media -> classify(media.url, media.mimeHint)?.let { kind -> media to kind } }
                    .filter { (media, kind) -> kind == "" || kind == "dash" || (kind == "direct" && VIDEO_FILE.containsMatchIn(media.url)) }
                    .sortedByDescending { (media, kind) ->
                        (when (kind) { "" -> 3; "direct" -> 2; else -> 1 }) * 10 +
                            (if (media.url.lowercase(Locale.ROOT).contains("master")) 5 else 0)
                    }
                    .take(3)
                    .forEach { (media, kind) ->
                        val q = qualityFromUrl(media.url)
                        videos.add(VideoSource(media.url, media.mimeHint, if (q > 0) "$q" else "", kind, formatOf(media.url, media.mimeHint), q))
                    }
            }

            // A player exists but exposed only blob: sources (or nothing usable):
            // recover from the network capture, skipping URLs already listed.
            if (main != null && (usedBlob || videos.isEmpty())) {
                network
                    .filterNot { it.protectedDrm || MediaDetector.looksLikeAd(it.url, it.suggestedName) }
                    .mapNotNull { media -> classify(media.url, media.mimeHint)?.let { kind -> media to kind } }
                    .filter { (_, kind) -> kind == "" || kind == "dash" || kind == "direct" }
                    .sortedByDescending { (media, kind) ->
                        (when (kind) { "" -> 3; "direct" -> 2; else -> 1 }) * 10 +
                            (if (media.url.lowercase(Locale.ROOT).contains("master")) 5 else 0)
                    }
                    .take(3)
                    .forEach { (media, kind) ->
                        if (videos.any { it.url == media.url }) return@forEach
                        val q = qualityFromUrl(media.url)
                        videos.add(
                            VideoSource(media.url, media.mimeHint, if (q > 0) "$q" else "", kind, formatOf(media.url, media.mimeHint), q),
                        )
                    }
            }

            // Offer the adaptive video/audio pair first, unless a source of its
            // kind is already listed.
            adaptivePair(network)?.let { pair ->
                if (videos.none { it.kind == "" }) videos.add(0, pair)
            }

            // googlevideo adaptive fragments classified as direct are covered by
            // the pair above.
            videos.removeAll { it.kind == "direct" && it.url.contains("googlevideo.com") && adaptiveKind(it.url) != null }

            // YouTube without any usable non-googlevideo source is treated as
            // SABR/UMP when the player used blob:, the network shows sabr=1, or
            // nothing was found.
            val sabrHit = (page.contains("youtube.com") || page.contains("")) &&
                videos.none { it.kind == "" || (it.kind == "direct" && !it.url.contains("googlevideo")) } &&
                (usedBlob || network.any { it.url.lowercase(Locale.US).contains("sabr=1") } || videos.isEmpty())

            val playerPresent = main != null
            if (playerPresent || videos.isNotEmpty()) {
                val distinctVideos = videos.distinctBy { it.url }
                val blobOnly = usedBlob && videos.isEmpty()
                var blocked = blockedReason(page, videos.map { it.url })
                if (blocked == null && network.any { it.protectedDrm }) blocked = "This video is DRM-protected."
                if (blocked == null && sabrHit) blocked = SABR_REASON
                MainVideoInfo(
                    page, title, playerPresent, playbackRate, position, volume, buffered, width, height,
                    duration, playing, posterUrl, distinctVideos, blobOnly, blocked,
                )
            } else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * HLS master → the alternate-audio rendition that pairs with [variantUrl]:
     * reads the AUDIO group from the tag line preceding the variant and returns
     * the URI of that group's rendition (DEFAULT=YES preferred). Null if no
     * audio group is referenced.
     */
    fun hlsAudioRendition(masterUrl: String, master: String, variantUrl: String): String? {
        val lines = master.lines()
        val idx = lines.indexOfFirst { it.trim() == variantUrl || resolve(masterUrl, it.trim()) == variantUrl }
        val inf = (idx - 1 downTo 0).asSequence().map { lines[it] }.firstOrNull { it.startsWith("") } ?: return null
        val group = Regex("""AUDIO="([^"]+)"""").find(inf)?.groupValues?.get(1) ?: return null
        val media = lines.filter {
            it.startsWith("") && it.contains("TYPE=AUDIO") && it.contains("GROUP-ID=\"$group\"") && it.contains("URI=")
        }
        val chosen = media.firstOrNull { it.contains("DEFAULT=YES") } ?: media.firstOrNull() ?: return null
        val uri = Regex("""URI="([^"]+)"""").find(chosen)?.groupValues?.get(1) ?: return null
        return resolve(masterUrl, uri)
    }

    /**
     * HLS master playlist → selectable per-resolution variants, each tag line
     * paired with the next non-comment URI line. Empty if not a master.
     */
    fun parseHlsVariants(masterUrl: String, body: String): List<VideoSource> {
        if (!body.contains("")) return emptyList()
        val lines = body.lines()
        val out = mutableListOf<VideoSource>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            if (line.startsWith("")) {
                val next = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                if (next != null) {
                    val uri = next.trim()
                    val res = Regex("""RESOLUTION=(\d+)x(\d+)""").find(line)
                    val height = res?.groupValues?.get(2)?.toIntOrNull() ?: 0
                    val bw = Regex("""BANDWIDTH=(\d+)""").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                    val abs = resolve(masterUrl, uri)
                    val label = if (height > 0) "$height" else if (bw > 0) "${bw / 1000}" else "Stream"
                    out.add(VideoSource(abs, "application/vnd.apple.mpegurl", label, "", "", height))
                }
            }
            i++
        }
        // De-duplicate by label, prefer higher resolution first.
        return out.distinctBy { it.label }.sortedByDescending { it.heightPx }
    }

    fun resolve(base: String, ref: String): String = try { URI(base).resolve(ref).toString() } catch (_: Exception) { ref }

    fun sanitizeTitle(title: String, fallback: String = "video"): String {
        val t = title.replace(Regex(""), " ").replace(Regex(""), " ").trim().trim(*charArrayOf()).take(90)
        return t.ifBlank { fallback }
    }
}
