package com.norletia.pro.media

import com.norletia.pro.downloads.DirectTransfer
import com.norletia.pro.downloads.DlNames
import com.norletia.pro.downloads.RequestHeaders
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.min

/**
 * Content sniffing for media URLs.
 *
 * Fetches the first bytes of a URL and identifies the object by its content
 * and Content-Type: the `#EXTM3U` tag or an mpegurl type for HLS, the `<MPD ...>`
 * root element or a dash+xml type for DASH, the DlNames magic-byte table for
 * direct video/audio and other files, and the declared media type as a fallback.
 *
 * [probe] does blocking I/O and reads only a small bounded window — never the whole
 * asset. Results are kept in a small LRU cache so repeated URLs don't re-probe.
 */
object MediaProbe {

    /** The number of bytes read from the response. */
    private const val READ_BYTES = 4096

    /**
     * Access order (the true flag) makes this an LRU map: every read moves an entry to the end,
     * and past 64 entries the least recently used one is evicted. LinkedHashMap is not
     * thread-safe, so every access goes through synchronized(cache).
     */
    private val cache = object : LinkedHashMap<String, Result>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Result>?): Boolean = size > 64
    }

    data class Result(
        val kind: Kind,
        /** Best-effort MIME the probe derived. */
        val mime: String,
        /** Best-effort extension (no dot) for the file name.
         *  For HLS/DASH this is `m3u8`/`mpd`; for sniffed media it's the
         *  container the bytes identify as (`mp4`/`webm`), not the URL
         *  extension. "" for kinds with no meaningful extension. */
        val ext: String,
        /** Total length from the response headers when exposed, else -1.
         *  The classifier leaves it unknown. */
        val total: Long,
        /** Final URL after any redirects. */
        val finalUrl: String,
    ) {
        val dlKind: String?
            get() = when (kind) {
                Kind.HLS    -> "hls"
                Kind.DASH   -> "dash"
                Kind.VIDEO,
                Kind.AUDIO  -> "direct"
                else        -> null
            }

        /** User-facing FORMAT label that reflects the stream container,
         *  not the URL extension: HLS→`m3u8`, DASH→`mpd`, otherwise the
         *  detected extension (`mp4`, `webm`, …), or `unknown` when blank. */
        val format: String
            get() = when (kind) {
                Kind.HLS  -> "m3u8"
                Kind.DASH -> "mpd"
                else      -> if (ext.isBlank()) "unknown" else ext
            }
    }

    enum class Kind {
        /** #EXTM3U body or an mpegurl Content-Type — an HLS manifest. */
        HLS,
        /** `<MPD ...>` root element or a dash+xml Content-Type — a DASH manifest. */
        DASH,
        /** Direct progressive video (MP4, MOV, 3GP, WebM, MKV, TS, AVI). */
        VIDEO,
        /** Direct progressive audio (M4A, MP3, AAC, OGG, FLAC, WAV). */
        AUDIO,
        /** HTML page — nothing to download directly. */
        HTML,
        /** Any other sniffed format — an opaque binary asset. */
        OTHER,
        /** Neither the bytes nor the Content-Type identified the content. */
        UNKNOWN,
    }

    /** Sniffs [head] (+ the declared [contentType]) and returns the [Result]. */
    fun classify(contentType: String?, head: ByteArray, url: String = ""): Result {
        // A null Content-Type becomes "", so only the bytes decide. Locale.US keeps lowercasing
        // independent of the device locale.
        val ct = (contentType ?: "").lowercase(Locale.US)
        val ctMain = ct.substringBefore(';').trim()
        // Strip a BOM and leading whitespace before checking the text signatures.
        val peek = String(head, 0, min(head.size, 2048), Charsets.UTF_8)
            .trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        val real = DlNames.sniff(head)

        // HLS — the playlist starts with the `#EXTM3U` tag.
        if (peek.startsWith("#EXTM3U") || ctMain.contains("mpegurl")) {
            return make(url, Kind.HLS, "application/vnd.apple.mpegurl", "m3u8")
        }

        // DASH — the root element is `<MPD ...>`, possibly after an XML
        // declaration; a dash+xml Content-Type is accepted as well.
        if ((peek.startsWith("<?xml") || peek.startsWith("<MPD")) && peek.contains("<MPD")
            || ctMain.contains("dash+xml")
        ) {
            return make(url, Kind.DASH, "application/dash+xml", "mpd")
        }

        // Direct progressive media — the DlNames magic-byte table decides the
        // container first, so the extension follows the bytes, not the URL.
        if (real == "m4a") return make(url, Kind.AUDIO, "audio/mp4", "m4a")
        if (real in setOf("mp4", "mov", "3gp", "webm", "mkv", "ts", "avi")) {
            return make(url, Kind.VIDEO, DlNames.mimeFor(real!!) ?: "video/mp4", real)
        }
        if (real in setOf("mp3", "aac", "ogg", "flac", "wav")) {
            return make(url, Kind.AUDIO, DlNames.mimeFor(real!!) ?: "audio/mpeg", real)
        }
        // Only if magic bytes didn't identify the media container, trust the
        // server-declared media CONTENT-TYPE.
        // (Generic octet-stream/text/html never match `startsWith("video/")`/audio/.)
        if (ctMain.startsWith("video/")) return make(url, Kind.VIDEO, ctMain, extForMime(ctMain, "mp4"))
        if (ctMain.startsWith("audio/")) return make(url, Kind.AUDIO, ctMain, extForMime(ctMain, "m4a"))

        // HTML page: nothing to download directly.
        if (ctMain.startsWith("text/html") || peek.startsWith("<!doctype html", true)
            || peek.startsWith("<html", true)
        ) {
            return make(url, Kind.HTML, ctMain, "html")
        }

        // Any other sniffed format is still an opaque asset with a known extension.
        if (real != null) return make(url, Kind.OTHER, DlNames.mimeFor(real) ?: ctMain, real)
        return make(url, Kind.UNKNOWN, ctMain, "")
    }

    /**
     * The total and final URL here are placeholders; fetch replaces both via copy.
     */
    private fun make(finalUrl: String, kind: Kind, mime: String, ext: String): Result =
        Result(kind, mime, ext, -1, finalUrl)

    /** MIME → the file-name extension, for the MIME-driven fallbacks. "m4a" for mp4-audio, else by tag. */
    fun extForMime(m: String, fallback: String): String = when {
        "webm" in m -> "webm"
        "matroska" in m -> "mkv"
        "mp2t" in m -> "ts"
        "quicktime" in m -> "mov"
        "mpeg" in m && m.startsWith("audio") -> "mp3"
        "aac" in m -> "aac"
        "ogg" in m -> "ogg"
        "mp4" in m -> if (m.startsWith("audio")) "m4a" else "mp4"
        else -> fallback
    }

    /** Drops memoised probe results. */
    fun trim() = synchronized(cache) { cache.clear() }

    /**
     * Probes [url] and returns the [Result], or null for non-http URLs, non-2xx
     * responses and failures. Blocking I/O — call from a background worker.
     */
    fun probe(url: String, referer: String?, userAgent: String? = null): Result? {
        // Cached by the requested URL, not the final one. Only successes are stored, so failed or
        // non-2xx URLs are probed again each time.
        val cached = synchronized(cache) { cache[url] }
        if (cached != null) return cached
        // The "http" prefix also admits https.
        if (!url.startsWith("http")) return null

        val conn = try { (URL(url).openConnection() as HttpURLConnection) } catch (_: Throwable) { return null }
        return try {
            val r = fetch(conn, url, referer, userAgent)
            r
        } catch (_: Throwable) { null }
        finally { try { conn.disconnect() } catch (_: Throwable) {} }
    }

    private fun fetch(conn: HttpURLConnection, url: String, referer: String?, userAgent: String?): Result? {
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.instanceFollowRedirects = true
        // Request headers as built for downloads, limited to the probed window.
        RequestHeaders.apply(conn, RequestHeaders.build(url, referer, userAgent, 0L, true, 4095L))
        val code = conn.responseCode
        if (code !in 200..299) return null

        val head = ByteArray(READ_BYTES)
        var filled = 0
        conn.inputStream.use { ins ->
            var n: Int
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // window is full or the stream ends.
            while (filled < READ_BYTES) {
                n = ins.read(head, filled, READ_BYTES - filled)
                if (n < 0) break
                filled += n
            }
        }
        // A 206 Content-Length is only the window size, so Content-Length counts as the total only
        // on a 200.
        val total = DirectTotal.fromHeaders(
            conn.getHeaderField("Content-Range"),
            conn.getHeaderField("Content-Length"),
            code,
        )

        // copyOf(filled) drops the unread zero tail so the sniffers see only real bytes; an empty
        // body gives an empty array.
        val base = classify(conn.contentType, head.copyOf(filled), url)
        val result = base.copy(
            total = total,
            finalUrl = conn.url?.toString() ?: url,
        )
        synchronized(cache) { cache[url] = result }
        return result
    }

    object DirectTotal {
        /** Total length from Content-Range, else from Content-Length on a 200, else -1. */
        fun fromHeaders(contentRange: String?, contentLength: String?, code: Int): Long =
            DirectTransfer.totalFromContentRange(contentRange)
                ?: (if (code == 200) contentLength?.toLongOrNull() else null)
                ?: -1L
    }
}
