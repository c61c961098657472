package com.norletia.pro.music

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks playable stream URLs for YouTube videos out of InnerTube `/v1/player` responses, plus a
 * small synchronous HTTP helper, a Range probe and a short-lived cache of resolved picks.
 */
object YtAudio {
    private const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

    /** How long a remembered pick stays valid. */
    const val PICK_TTL_MS = 1_200_000L

    @Volatile
    private var visitor: Pair<String, Long>? = null

    /** One InnerTube client config. */
    data class Client(
        val name: String,
        val id: Int,
        val version: String,
        val ua: String,
        val extra: Map<String, Any>,
        val needsVisitor: Boolean = false,
    )

    /** One resolved, playable stream URL — `headers` must be sent with it. */
    data class Pick(
        val url: String,
        val mime: String,
        val bitrate: Int,
        val durationMs: Long,
        val title: String,
        val author: String,
        val userAgent: String,
        /** Which InnerTube client produced this URL. */
        val client: String = "",
        /** Byte size from the format's `contentLength`; 0 when absent. */
        val contentLength: Long = 0,
    ) {
        val headers: Map<String, String> get() = mapOf("User-Agent" to userAgent, "Origin" to "https://www.youtube.com", "Referer" to "https://www.youtube.com/")
    }

    /** A video pick at [height]; `audio == null` means a muxed video+audio URL, non-null means a
     *  separate video-only + audio-only pair. */
    data class AvPick(
        val video: Pick,
        val audio: Pick?,          // null = muxed (video.url plays solo); non-null = DASH video+audio
        val height: Int,
    )

    /** A video pick for the overlay: [kind] describes the stream shape and [live] mirrors
     *  `videoDetails.isLive`. */
    data class OverlayPick(val video: Pick, val audio: Pick?, val height: Int, val kind: String,
        val live: Boolean = false)

    /** Known InnerTube client configurations. */
    val CLIENTS: List<Client> = listOf(
        Client(
            "VISIONOS", 101, "1.02",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15",
            mapOf("deviceMake" to "Apple", "deviceModel" to "RealityDevice17,1", "osName" to "visionOS", "osVersion" to ""),
            true,
        ),
        Client(
            "ANDROID", 3, "", "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip",
            mapOf("androidSdkVersion" to 30, "osName" to "Android", "osVersion" to "11"),
            true,
        ),
        Client(
            "", 5, "21.26.4",
            "com.google.ios.youtube/21.26.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)",
            mapOf("deviceMake" to "Apple", "deviceModel" to "iPhone16,2", "osName" to "iPhone", "osVersion" to ""),
            true,
        ),
        Client(
            "ANDROID_VR", 28, "1.65.10",
            "com.google.android.apps.youtube.vr.oculus/1.65.10 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
            mapOf("deviceMake" to "Oculus", "deviceModel" to "Quest 3", "androidSdkVersion" to 32, "osName" to "Android", "osVersion" to ""),
            true,
        ),
    )

    private val ID = Regex("")

    @Volatile
    var lastLog: List<String> = emptyList()
        private set

    /** Recently resolved picks by video id (with the time they were stored), least recently used
     *  evicted beyond 12 entries. */
    private val picks = object : LinkedHashMap<String, Pair<Long, Pick>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, Pick>>?): Boolean = size > 12
    }

    private val pickInflight = ConcurrentHashMap<String, CountDownLatch>()

    private val prePool: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "yt-prefetch").apply { isDaemon = true }
    }

    @Volatile
    var lastAvLog: List<String> = emptyList()
        private set

    /**
     * Extract a video id from a YouTube URL (query parameter or shorts/live/embed/v paths).
     * Returns "" if not a recognizable YouTube URL.
     */
    fun videoId(url: String?): String {
        url ?: return ""
        val host = try { (java.net.URI(url).host ?: "").lowercase() } catch (_: Throwable) { return "" }
        if (host != "" && !host.endsWith("youtube.com") && !host.endsWith("youtube-nocookie.com")) return ""
        val path = try { java.net.URI(url).rawPath ?: "" } catch (_: Throwable) { "" }
        val query = try { java.net.URI(url).rawQuery ?: "" } catch (_: Throwable) { "" }
        val vParam = query.split(*charArrayOf()).firstOrNull { it.startsWith("") }?.substring(2).orEmpty()
        val id = when {
            vParam.isNotEmpty() -> vParam
            host == "" -> path.trim(*charArrayOf()).substringBefore('/')
            else -> Regex("/(shorts|live|embed|v)/([A-Za-z0-9_-]{11})").find(path)?.groupValues?.get(2).orEmpty()
        }
        return if (id.matches(ID)) id else ""
    }

    /** True when [url] is a YouTube host. */
    fun isYouTube(url: String?): Boolean {
        val host = try { (java.net.URI(url ?: "").host ?: "").lowercase() } catch (_: Throwable) { return false }
        return host == "" || host.endsWith("youtube.com")
    }

    /**
     * Build the InnerTube `/v1/player` JSON body for one client + video.
     */
    fun body(videoId: String, client: Client, hl: String = "", visitorData: String? = null): String {
        val ctx = JSONObject()
            .put("clientName", client.name)
            .put("clientVersion", client.version)
            .put("", hl)
        for ((k, v) in client.extra) ctx.put(k, v)
        if (!visitorData.isNullOrBlank()) ctx.put("visitorData", visitorData)
        val clientObj = JSONObject()
            .put("context", JSONObject().put("client", ctx))
            .put("videoId", videoId)
            .put("contentCheckOk", true)
            .put("racyCheckOk", true)
        return clientObj.toString()
    }

    /** Parse (status, reason) from a /v1/player JSON response. */
    fun status(json: String): Pair<String, String> = try {
        JSONObject(json).optJSONObject("playabilityStatus")
            ?.let { it.optString("status") to it.optString("reason") }
            ?: ("" to "")
    } catch (_: Throwable) { "" to "" }

    /**
     * The best playable AUDIO pick from a /v1/player response: audio/mp4 formats rank above any
     * other audio family, then the highest bitrate wins. null = not playable / no audio.
     */
    fun pick(json: String, ua: String, client: String = ""): Pick? {
        val o = try { JSONObject(json) } catch (_: Throwable) { return null }
        if (o.optJSONObject("playabilityStatus")?.optString("status").orEmpty().isNotEmpty() &&
            o.optJSONObject("playabilityStatus")?.optString("status") != "") return null
        val sd = o.optJSONObject("streamingData") ?: return null
        val afs = sd.optJSONArray("adaptiveFormats") ?: return null
        val vd = o.optJSONObject("videoDetails")
        var best: Pair<Int, Pick>? = null  // priority, pick
        for (i in 0 until afs.length()) {
            val f = afs.optJSONObject(i) ?: continue
            val mime = f.optString("mimeType")
            if (!mime.startsWith("audio/")) continue
            val url = f.optString("url")
            if (!url.startsWith("https://")) continue          // skip signature/cipher formats
            if (f.has("drmFamilies")) continue
            val bitrate = f.optInt("bitrate", f.optInt("averageBitrate", 0))
            // Bias audio/mp4 above any other family.
            val famBias = if (mime.startsWith("audio/mp4")) 1_000_000 else 0
            val pr = famBias + bitrate.coerceAtMost(999_999)
            if (best == null || pr > best.first) {
                val m4a = mime.substringBefore(';')
                val dur = f.optString("approxDurationMs").toLongOrNull() ?: 0L
                val t = vd?.optString("title").orEmpty()
                val au = vd?.optString("author").orEmpty()
                val cl = f.optString("contentLength").toLongOrNull() ?: 0L
                best = pr to Pick(url, m4a, bitrate, dur, t, au, ua, client, cl)
            }
        }
        return best?.second
    }

    /** Pull a visitorData token out of a response body: first from a prefixed JSON array at a fixed
     *  position, otherwise from a `visitorData` / `VISITOR_DATA` JSON field. */
    fun parseVisitor(body: String): String? {
        val trimmed = body.trim()
        if (trimmed.startsWith("")) {
            try {
                val v = JSONArray(trimmed.substring(4).trim()).getJSONArray(0).getJSONArray(2)
                    .getJSONArray(0).getJSONArray(0).optString(13)
                if (v.length > 10) return v
            } catch (_: Throwable) {
            }
        }
        return Regex("\"(?:VISITOR_DATA|visitorData)\"\\s*:\\s*\"([A-Za-z0-9%_=-]{16,})\"")
            .find(trimmed)?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
    }

    /** The byte range read by [probe]: the first 64 KiB when the size is unknown, otherwise 16 KiB
     *  starting at 1,200,000 (or at the midpoint for smaller streams), clipped to the last byte. */
    fun probeRange(contentLength: Long): LongRange {
        if (contentLength <= 0) return 0L..65_535L
        val start = if (contentLength > 1_400_000) 1_200_000L else contentLength / 2
        return start..minOf(contentLength - 1, start + 16_383)
    }

    // ---- synchronous HTTP helper (must run off the main thread) ----
    private fun http(url: String, ua: String, timeoutMs: Int, post: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", ua)
                for ((k, v) in headers) setRequestProperty(k, v)
                if (post != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(post.toByteArray()) }
                }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally { conn.disconnect() }
    }

    /** True when a Range read of [probeRange] bytes from the pick's URL answers 2xx with data. */
    fun probe(p: Pick, timeoutMs: Int = 8000): Boolean {
        val range = probeRange(p.contentLength)
        return try {
            val conn = URL(p.url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.instanceFollowRedirects = true
                for ((k, v) in p.headers) conn.setRequestProperty(k, v)
                conn.setRequestProperty("Range", "bytes=" + range.first + "-" + range.last)
                val code = conn.responseCode
                code in 200..299 && conn.inputStream.use { it.readBytes() }.isNotEmpty()
            } finally { conn.disconnect() }
        } catch (_: Throwable) { false }
    }

    /** The cached pick for [id], or null when absent or older than [PICK_TTL_MS]. */
    fun cachedPick(id: String, now: Long = System.currentTimeMillis()): Pick? = synchronized(picks) {
        picks[id]?.takeIf { now - it.first < PICK_TTL_MS }?.second
    }

    fun rememberPick(id: String, p: Pick, now: Long = System.currentTimeMillis()) {
        synchronized(picks) { picks[id] = now to p }
    }

    fun forgetPick(id: String) {
        synchronized(picks) { picks.remove(id) }
    }

    /**
     * The best video pick from a /v1/player response, up to [maxHeight]: an adaptive video-only
     * format paired with the best audio pick, else the tallest muxed format.
     */
    fun pickAv(json: String, ua: String, client: String = "", maxHeight: Int = 1080): AvPick? {
        val o = try { JSONObject(json) } catch (_: Throwable) { return null }
        val status = o.optJSONObject("playabilityStatus")?.optString("status").orEmpty()
        if (status.isNotEmpty() && status != "") return null
        val sd = o.optJSONObject("streamingData") ?: return null
        val vd = o.optJSONObject("videoDetails")
        val title = vd?.optString("title").orEmpty()
        val author = vd?.optString("author").orEmpty()
        fun mk(f: JSONObject): Pick = Pick(
            f.optString("url"),
            f.optString("mimeType").substringBefore(';'),
            f.optInt("bitrate", 0),
            f.optString("approxDurationMs").toLongOrNull() ?: 0L,
            title,
            author,
            ua,
            client,
            f.optString("contentLength").toLongOrNull() ?: 0L,
        )
        var bestVideo: JSONObject? = null
        val afs = sd.optJSONArray("adaptiveFormats")
        if (afs != null) {
            var bestScore = -1
            for (i in 0 until afs.length()) {
                val f = afs.optJSONObject(i) ?: continue
                val mime = f.optString("mimeType")
                if (!mime.startsWith("video/")) continue
                if (!f.optString("url").startsWith("https://")) continue
                if (f.has("drmFamilies")) continue
                val h = f.optInt("height", 0)
                if (h <= 0 || h > maxHeight) continue
                // Height first, then container preference.
                val score = h * 10 + when {
                    mime.contains("") -> 5
                    mime.startsWith("video/mp4") -> 3
                    else -> 0
                }
                if (score > bestScore) {
                    bestScore = score
                    bestVideo = f
                }
            }
        }
        val audio = pick(json, ua, client)
        if (bestVideo != null && audio != null) {
            return AvPick(mk(bestVideo), audio, bestVideo.optInt("height", 0))
        }
        var bestMuxed: JSONObject? = null
        val fs = sd.optJSONArray("formats")
        if (fs != null) {
            for (i in 0 until fs.length()) {
                val f = fs.optJSONObject(i) ?: continue
                if (!f.optString("url").startsWith("https://")) continue
                if (f.has("drmFamilies")) continue
                val current = bestMuxed
                if (current == null || f.optInt("height", 0) > current.optInt("height", 0)) bestMuxed = f
            }
        }
        return bestMuxed?.let { AvPick(mk(it), null, it.optInt("height", 0)) }
    }

    /**
     * One pick per available height up to [maxHeight], tallest first: the best adaptive video
     * format per height (paired with the best audio pick), plus muxed formats for heights not
     * covered yet.
     */
    fun pickAll(json: String, ua: String, client: String = "", maxHeight: Int = 4320): List<AvPick> {
        val o = try { JSONObject(json) } catch (_: Throwable) { return emptyList() }
        val status = o.optJSONObject("playabilityStatus")?.optString("status").orEmpty()
        if (status.isNotEmpty() && status != "") return emptyList()
        val sd = o.optJSONObject("streamingData") ?: return emptyList()
        val vd = o.optJSONObject("videoDetails")
        val title = vd?.optString("title").orEmpty()
        val author = vd?.optString("author").orEmpty()
        fun mk(f: JSONObject): Pick = Pick(
            f.optString("url"),
            f.optString("mimeType").substringBefore(';'),
            f.optInt("bitrate", 0),
            f.optString("approxDurationMs").toLongOrNull() ?: 0L,
            title,
            author,
            ua,
            client,
            f.optString("contentLength").toLongOrNull() ?: 0L,
        )
        val audio = pick(json, ua, client)
        // height -> (score, format)
        val byHeight = HashMap<Int, Pair<Int, JSONObject>>()
        if (audio != null) {
            val afs = sd.optJSONArray("adaptiveFormats")
            if (afs != null) {
                for (i in 0 until afs.length()) {
                    val f = afs.optJSONObject(i) ?: continue
                    val mime = f.optString("mimeType")
                    if (!mime.startsWith("video/")) continue
                    if (!f.optString("url").startsWith("https://")) continue
                    if (f.has("drmFamilies")) continue
                    val h = f.optInt("height", 0)
                    if (h <= 0 || h > maxHeight) continue
                    // Container preference first, then bitrate.
                    val score = when {
                        mime.contains("") -> 3_000_000
                        mime.startsWith("video/mp4") -> 2_000_000
                        else -> 1_000_000
                    } + f.optInt("bitrate", 0).coerceAtMost(999_999)
                    if ((byHeight[h]?.first ?: -1) < score) byHeight[h] = score to f
                }
            }
        }
        val list = byHeight.entries.map { AvPick(mk(it.value.second), audio, it.key) }.toMutableList()
        val fs = sd.optJSONArray("formats")
        if (fs != null) {
            for (i in 0 until fs.length()) {
                val f = fs.optJSONObject(i) ?: continue
                if (!f.optString("url").startsWith("https://")) continue
                if (f.has("drmFamilies")) continue
                val h = f.optInt("height", 0)
                if (list.none { it.height == h }) list.add(AvPick(mk(f), null, h))
            }
        }
        return list.sortedByDescending { it.height }
    }

    fun resolveQualities(videoId: String, hl: String = "", timeoutMs: Int = 8000, clients: List<Client> = CLIENTS): List<AvPick> =
        emptyList()

    /**
     * The overlay pick from a /v1/player response: the HLS manifest when present, else the tallest
     * muxed format up to [maxHeight], else [pickAv].
     */
    fun overlayPick(json: String, ua: String, client: String = "", maxHeight: Int = 720): OverlayPick? {
        val o = try { JSONObject(json) } catch (_: Throwable) { return null }
        val status = o.optJSONObject("playabilityStatus")?.optString("status").orEmpty()
        if (status.isNotEmpty() && status != "") return null
        val sd = o.optJSONObject("streamingData") ?: return null
        val vd = o.optJSONObject("videoDetails")
        val title = vd?.optString("title").orEmpty()
        val author = vd?.optString("author").orEmpty()
        val live = vd != null && vd.optBoolean("isLive", false)
        val hls = sd.optString("hlsManifestUrl")
        if (hls.startsWith("https://")) {
            val p = Pick(hls, "application/x-mpegURL", 0, 0L, title, author, ua, client)
            return OverlayPick(p, null, 0, "", live)
        }
        var best: JSONObject? = null
        val fs = sd.optJSONArray("formats")
        if (fs != null) {
            for (i in 0 until fs.length()) {
                val f = fs.optJSONObject(i) ?: continue
                if (!f.optString("url").startsWith("https://")) continue
                if (f.has("drmFamilies")) continue
                val h = f.optInt("height", 0)
                val current = best
                if (h > 0 && h <= maxHeight && (current == null || h > current.optInt("height", 0))) best = f
            }
        }
        if (best != null) {
            val p = Pick(
                best.optString("url"),
                best.optString("mimeType").substringBefore(';'),
                best.optInt("bitrate", 0),
                best.optString("approxDurationMs").toLongOrNull() ?: 0L,
                title,
                author,
                ua,
                client,
                best.optString("contentLength").toLongOrNull() ?: 0L,
            )
            return OverlayPick(p, null, best.optInt("height", 0), "muxed", live)
        }
        val av = pickAv(json, ua, client, maxHeight) ?: return null
        return OverlayPick(av.video, av.audio, av.height, if (av.audio != null) "" else "muxed", live)
    }

    fun prefetch(ids: List<String>) {
    }

    fun resolve(videoId: String, hl: String = "", timeoutMs: Int = 8000, clients: List<Client> = CLIENTS): Pick? = null

    fun resolveAv(videoId: String, hl: String = "", timeoutMs: Int = 8000, clients: List<Client> = CLIENTS): AvPick? = null

    fun resolveCached(videoId: String, hl: String = ""): Pick? = null

    fun resolveOverlay(
        videoId: String,
        hl: String = "",
        timeoutMs: Int = 8000,
        clients: List<Client> = CLIENTS,
        maxHeight: Int = 720,
    ): OverlayPick? = null

    fun visitorData(timeoutMs: Int = 8000, fresh: Boolean = false): String? = null
}
