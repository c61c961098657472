package com.norletia.pro.aviantv

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Stream health check: probes playlists, caches good/bad verdicts per stream url for a limited
 * time, and learns the audio languages a playlist advertises.
 *
 * A playlist stream is "good" when its (variant) playlist is reachable and its first segment
 * answers a small Range request; a playlist without a segment line is judged by its tags.
 */
object Health {
    const val UNKNOWN = 0;
    const val ONLINE = 1;
    const val OFFLINE = 2
    /**
     * 6 h = 21,600,000 ms.
     */
    private const val TTL = 6 * 60 * 60 * 1000L
    /**
     * The sign is the verdict (positive good, negative bad) and the absolute value is the time it
     * was taken, so one Long holds both.
     */
    private val ok = ConcurrentHashMap<String, Long>()      // + = good, − = bad
    val audio = ConcurrentHashMap<String, String>() // url -> "hin,eng"
    private fun file() = File(Repo.app.filesDir, "tv/health.tsv")
    private var dirty = false
    @Volatile private var loaded = false

    /** Bumped periodically during a scan and at its end so the grid re-evaluates cards. */
    val badges = kotlinx.coroutines.flow.MutableStateFlow(0)
    @Volatile var running = 0; internal set
    /** Live progress text while a scan runs — "" when idle. */
    @Volatile var progress: String = ""; internal set
    private var job: kotlinx.coroutines.Job? = null

    val client by lazy {
        Repo.http.newBuilder()
            .connectTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            // Hard ceiling on every whole call: a host that completes headers but streams a body
            // slowly can't pin a semaphore permit forever (read/connect timeouts alone don't
            // bound a trickling body).
            .callTimeout(14, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(true).followSslRedirects(true)
            .build()
    }

    fun load() {
        if (loaded) return
        // Set before reading, so a file that throws is not read again.
        loaded = true
        try {
            val now = System.currentTimeMillis()
            file().takeIf { it.isFile }?.forEachLine { line ->
                val p = line.split('\t')
                if (p.size >= 2) {
                    val t = p[0].toLongOrNull() ?: return@forEachLine
                    // Rows older than TTL are dropped. Audio-only rows are saved with time 0, so
                    // they never pass this check, but their languages still load below.
                    if (now - abs(t) < TTL) ok[p[1]] = t
                    if (p.size >= 3 && p[2].isNotEmpty()) audio[p[1]] = p[2]
                }
            }
        } catch (e: Throwable) { }
    }

    fun save() {
        if (!dirty) return
        // The flag clears before the write, so a failed write is not retried until something marks
        // it dirty again.
        dirty = false
        try {
            val f = file()
            val tmp = java.io.File(f.parentFile, "health.tmp")
            tmp.bufferedWriter().use { w ->
                // Include `audio` entries even when the url has no `ok` entry.
                (ok.keys + audio.keys).toSet().forEach { u ->
                    val t = ok[u] ?: 0L
                    val a = audio[u] ?: ""
                    w.write("$t\t$u\t$a\n")
                }
            }
            // Writing to a temp file first means a failed write leaves the previous file in place.
            tmp.renameTo(f)
        } catch (e: Throwable) { }
    }

    fun clear() { ok.clear(); dirty = true; save() }
    fun mark(url: String, good: Boolean) { val t = System.currentTimeMillis(); ok[url] = if (good) t else -t; dirty = true }

    fun of(url: String): Int {
        val t = ok[url] ?: return UNKNOWN
        if (System.currentTimeMillis() - abs(t) > TTL) return UNKNOWN
        return if (t > 0) ONLINE else OFFLINE
    }

    /** Channel = best verdict across its streams. */
    fun status(c: Channel): Int {
        var any = false; var allOff = true
        for (s in c.streams) when (of(s.url)) {
            ONLINE -> return ONLINE
            OFFLINE -> any = true
            else -> allOff = false
        }
        // OFFLINE needs every stream OFFLINE. A mix of OFFLINE and UNKNOWN, or a channel with no
        // streams, stays UNKNOWN.
        return if (any && allOff) OFFLINE else UNKNOWN
    }

    /** 2-letter language code → 3-letter ISO-639-2 code used in the playlist. */
    private val TWO = mapOf("hi" to "hin", "bn" to "ben", "en" to "eng", "ta" to "tam", "te" to "tel",
        "ml" to "mal", "kn" to "kan", "mr" to "mar", "gu" to "guj", "pa" to "pan", "ur" to "urd",
        "es" to "spa", "fr" to "fra", "de" to "deu", "ar" to "ara", "pt" to "por", "ru" to "rus",
        "zh" to "zho", "ja" to "jpn", "ko" to "kor", "it" to "ita", "tr" to "tur", "or" to "ori", "as" to "asm")
    fun iso3(l: String): String {
        val x = l.lowercase().substringBefore('-').substringBefore('_')
        // "en-US" and "en_GB" reduce to "en", which becomes "eng". A two-letter code not in TWO is
        // returned unchanged.
        return if (x.length == 2) TWO[x] ?: x
        else if (x == "ben" || x == "bng" || x == "bangla" || x == "bengali") "ben"
        else if (x == "hindi") "hin" else x
    }

    /** Audio languages learned from this channel's playlists by probing. */
    fun audioLangs(c: Channel): List<String> =
        c.streams.flatMap { audio[it.url]?.split(',') ?: emptyList() }
            .filter { it.isNotBlank() }.distinct()

    /** Multi-audio: 2+ learned audio languages, or a feed that declares 2+ languages. */
    fun multiAudio(c: Channel): Boolean {
        if (audioLangs(c).size > 1) return true
        if (c.feedLangs && c.languages.size > 1) return true
        return false
    }

    /** Whether this channel provides the given audio language (3-letter iso, learned or declared). */
    fun hasLang(c: Channel, iso3: String): Boolean {
        if (iso3 in audioLangs(c)) return true
        // feedLangs: any listed language counts; otherwise only the first one
        return if (c.feedLangs) iso3 in c.languages else c.languages.firstOrNull() == iso3
    }

    /** GET request carrying the stream's User-Agent and, if set, Referer/Origin headers. */
    private fun req(s: Stream, url: String): Request {
        val b = Request.Builder().url(url).header("User-Agent",
            s.userAgent ?: "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36")
        s.referrer?.let { b.header("Referer", it); b.header("Origin", it.substringBefore("://") + "://" + it.substringAfter("://").substringBefore('/')) }
        return b.build()
    }

    /** GET; returns the final URL and up to [max] bytes of the body, or null on a failed response. */
    private fun head(s: Stream, url: String, max: Int = 65536): Pair<String, String>? {
        client.newCall(req(s, url)).execute().use { r ->
            if (!r.isSuccessful) return null
            val src = r.body!!.source()
            val buf = okio.Buffer()
            var got = 0L
            while (got < max) {
                val n = src.read(buf, 8192); if (n < 0) break; got += n
                // keep reading a manifest; stop early once it's clearly not an m3u
                if (got >= 2048 && !(r.header("Content-Type") ?: "").contains("mpegurl", true) && !url.contains(".m3u", true)) break
            }
            // ISO-8859-1 maps every byte to one char, so a binary body decodes without error.
            return r.request.url.toString() to buf.readString(Charsets.ISO_8859_1)
        }
    }

    /**
     * Probe one stream: reachable + a segment reference; also learn its audio languages into
     * [audio]. Uses plain blocking calls; the caller (check) supplies the parallelism.
     */
    fun probe(s: Stream): Boolean {
        val url = s.url
        // Non-http urls return true without a mark, so their status stays UNKNOWN.
        if (!url.startsWith("http")) return true   // magnet/udp/rtsp: trust

        try {
            val (base, txt) = head(s, Sources.live(url)) ?: run { mark(url, false); return false }
            if (txt.trimStart().startsWith("#EXTM3U")) {
            // AUDIO layer: record exposed audio languages for the language sheet.
            val langs = AUDIO_RX.findAll(txt)
                .mapNotNull { LANG_RX.find(it.value)?.groupValues?.get(1) }
                .map { iso3(it) }.distinct().toList()
            // Languages are kept even if the segment check below fails.
            if (langs.isNotEmpty()) { audio[url] = langs.joinToString(","); dirty = true }

            // If it's a master, follow to the first variant playlist.
            var pl = txt; var plBase = base
            if (pl.contains("#EXT-X-STREAM-INF")) {
                // A master playlist without a variant line returns false without a mark, so its
                // url stays UNKNOWN.
                val varUri = pl.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return false
                val (b2, t2) = head(s, resolve(base, varUri)) ?: run { mark(url, false); return false }
                pl = t2; plBase = b2
                if (!pl.trimStart().startsWith("#EXTM3U")) { mark(url, false); return false }
            }
            // Does it reference a real segment?
            val seg = pl.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            return if (seg != null) {
                // Only prove a few bytes really arrive: a Range request whose body is released
                // right away; 416 still proves the segment exists.
                val target = resolve(plBase, seg)
                val segCall = client.newCall(
                    req(s, target).newBuilder().header("Range", "bytes=0-4095").build()
                )
                // 416 (range not satisfiable) still means the server found the segment.
                val segOk = segCall.execute().use { it.isSuccessful || it.code == 416 }
                mark(url, segOk); segOk
            } else {
                // No segment reference: a live playlist (#EXTINF without #EXT-X-ENDLIST) or one
                // carrying #EXT-X-TARGETDURATION still counts as playable; anything else fails.
                val playable = (!pl.contains("#EXT-X-ENDLIST") && pl.contains("#EXTINF")) || pl.contains("#EXT-X-TARGETDURATION")
                mark(url, playable); playable
            }
            }
            // Not a playlist: a non-empty body that isn't HTML is treated as a stream.
            val playable = txt.isNotEmpty() && !txt.trimStart().startsWith("<")
            mark(url, playable); return playable
        } catch (e: Throwable) { mark(url, false); return false }
    }

    /**
     * Raw spaces are escaped because URI rejects them. If parsing fails, rel is returned
     * unchanged.
     */
    fun resolve(base: String, rel: String): String =
        try { java.net.URI(base).resolve(rel.replace(" ", "%20")).toString() } catch (_: Throwable) { rel }

    /**
     * (Re)probe the list in the background. Only channels whose status is still unknown are
     * probed, so a relaunch continues where it left off; a full rescan starts with [clear].
     * Each channel tries its streams in order until one probes good; one save at the end.
     */
    fun check(list: List<Channel>, limit: Int = 240, parallel: Int = 16, label: String? = null) {
        load()
        // The limit applies before the filter: it caps the first 240 channels of the list, not 240
        // unknown ones.
        val pending = list.asSequence().take(limit).filter { status(it) == UNKNOWN }.toList()
        if (pending.isEmpty()) return
        // A new scan replaces any running one.
        job?.cancel()
        job = scope.launch {
            val sem = kotlinx.coroutines.sync.Semaphore(parallel)
            running = pending.size; var done = 0; var lastTick = 0L
            pending.map { ch -> launch {
                sem.acquire()
                try {
                    // Streams after the first good one are not probed.
                    for (st in Repo.streamOrder(ch)) if (probe(st)) break
                    synchronized(pending) {
                        done++; running = pending.size - done
                        label?.let { progress = "$it $done / ${pending.size}" }
                        val now = System.currentTimeMillis()
                        // Badges bump at most once every 2 s during the scan.
                        if (now - lastTick > 2_000) { lastTick = now; badges.value = badges.value + 1 }
                    }
                } finally { sem.release() }
            } }.joinAll()
            // The scan saves once and bumps the badges a final time so cards show the last
            // verdicts.
            running = 0; progress = ""; save(); badges.value = badges.value + 1
        }
    }

    private val AUDIO_RX = Regex("""#EXT-X-MEDIA:[^\n]*TYPE=AUDIO[^\n]*""")
    private val LANG_RX = Regex("""LANGUAGE="([^"]+)"""")
    /** Background scope for scans. */
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + Bg.probe)

}
