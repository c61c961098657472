package com.norletia.pro.livetv

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.norletia.pro.net.SecureDns
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Device-local validator for live streams. Probes run on the device and their verdicts live in a
 * small TSV in filesDir; below them sits the bundled snapshot shipped as an asset.
 * Status letters: `o` = plays, `g` = forbidden/geo-blocked, `d` = dead, `t` = timed out (never stored).
 */
object LiveCheck {

    data class Result(val status: Char, val kind: String, val at: Long)

    const val PARALLEL = 4
    const val RECHECK_MS = 24L * 3600_000L
    const val DEVICE_TTL_MS = 72L * 3600_000L
    const val ASSET = "livetv/validated.tsv.gz"
    // Coalesce progress publishes so a probe batch doesn't bump the version once per result.
    const val PUBLISH_MS = 1500L

    // Reactive view: bumped when the snapshot is loaded, while probe results arrive (throttled) and
    // when a batch ends.
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version
    // Reactive count of streams currently being re-verified.
    private val _checking = MutableStateFlow(0)
    val checking: StateFlow<Int> = _checking

    @Volatile private var loaded = false
    @Volatile private var server: Map<String, Char> = emptyMap()
    private val device = ConcurrentHashMap<String, Result>()

    /**
     * Merged status for one stream. The device verdict wins inside [DEVICE_TTL_MS]; outside that
     * window the bundled snapshot is the only signal.
     */
    fun status(url: String, server: Map<String, Char>, device: Map<String, Result>, now: Long): Char? {
        // A verdict is ignored once it is 72h old. For example, an 80h-old 'o' falls back to the
        // snapshot, and with no snapshot entry the result is null.
        val d = device[url]?.takeIf { now - it.at < DEVICE_TTL_MS }
        return d?.status ?: server[url]
    }

    fun channelGood(c: LiveTv.Channel, st: (String) -> Char?): Boolean = c.streams.any { st(it.url) == 'o' }

    /**
     * 't' is never stored, so a stream that only timed out shows as unchecked (null) and keeps the
     * channel pending.
     */
    fun channelPending(c: LiveTv.Channel, st: (String) -> Char?): Boolean =
        !channelGood(c, st) && c.streams.any { val s = st(it.url); s == null || s == 'g' }

    /** Status for "the endpoint answered, but not with a playable stream". */
    fun forHttp(code: Int): Char = if (code == 401 || code == 403 || code == 451) 'g' else 'd'

    /** Leading-edge throttle for version bumps while results arrive. */
    fun shouldPublish(lastAt: Long, now: Long): Boolean = now - lastAt >= PUBLISH_MS

    /** Parse one TSV body line: `<status>\t<url>` with status `o`, `g` or `d`. `#` comments, blanks,
     *  unknown statuses and URLs not starting with `http` yield null. */
    fun parseLine(l: String): Pair<String, Char>? {
        if (l.isEmpty() || l[0] == '#' || l.length < 3 || l[1] != '\t' || l[0] !in "ogd") return null
        val u = l.substring(2).trim()
        return if (u.startsWith("http")) u to l[0] else null
    }

    // A playable body reads as MPEG-TS, DASH, an HLS playlist or a progressive media body; anything
    // else is treated as an error page. `m` marks an HLS master that still needs its variant probed.
    fun classify(body: ByteArray, contentType: String?): Pair<Char, String> {
        // 0x47 is the MPEG-TS sync byte and TS packets are 188 bytes long, so a stream that starts
        // mid-packet is still recognised by the sync byte of the next packet.
        val ts = body.isNotEmpty() && (body[0] == 0x47.toByte() || (0 until 188).any { i ->
            body.size > i + 188 && body[i + 188] == 0x47.toByte() && (i == 0 || body[i] == 0x47.toByte())
        })
        if (ts) return 'o' to "ts"
        // Only the first 4096 bytes are decoded. DASH is searched in the first 2000 characters and
        // `#EXTM3U` in the first 200.
        val head = body.copyOfRange(0, minOf(body.size, 4096)).toString(Charsets.UTF_8)
        val dash = head.take(2000).contains("<MPD")
        if (dash) return 'o' to "dash"
        if (!head.take(200).contains("#EXTM3U") && !head.contains("#EXT-X-")) {
            val ct = contentType.orEmpty().lowercase()
            // Progressive (mp4/mkv) has no playlist to prove itself, so it needs a substantial non-HTML
            // body with a media, octet-stream or missing Content-Type. Anything else is not media.
            val mediaCt = ct.startsWith("video/") || ct.startsWith("audio/")
            val binary = ct.contains("octet") || ct.isEmpty()
            // As an example, a 5000-byte body with `video/mp4` that does not start with `<` counts
            // as playable. The same body at 900 bytes, or any body typed `text/html`, is dead.
            return if (body.size > 1000 && !head.trimStart().startsWith("<") && (mediaCt || binary)) 'o' to "progressive"
                   else 'd' to "not-media"
        }
        // A master playlist reports 'm'; a media playlist with no EXTINF and no LL `#EXT-X-PART`
        // has no segments and counts as dead.
        if (head.contains("#EXT-X-STREAM-INF")) return 'm' to "master"
        if (!head.contains("#EXTINF") && !head.contains("#EXT-X-PART")) return 'd' to "no-segments"
        return 'o' to "hls"
    }

    fun firstVariant(master: String, base: String): String? {
        val lines = master.lines().map { it.trim() }
        val i = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (i < 0) return null
        val rel = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return null
        return runCatching { URI(base).resolve(rel).toString() }.getOrNull()
    }

    // Batch selection: favourite/recent channels first, then the user's country, then the rest;
    // streams whose device verdict is younger than [RECHECK_MS] are skipped.
    fun toCheck(
        channels: List<LiveTv.Channel>, device: Map<String, Result>, now: Long,
        priority: Set<String>, country: String?, max: Int,
    ): List<LiveTv.Stream> = channels
        .sortedBy { when { it.id in priority -> 0; country != null && it.country == country -> 1; else -> 2 } }
        .asSequence().flatMap { it.streams.asSequence() }
        .filter { val d = device[it.url]; d == null || now - d.at >= RECHECK_MS }
        .distinctBy { it.url }.take(max).toList()

    // Merged device/snapshot status at the current time.
    fun statusOf(url: String): Char? = status(url, server, device, System.currentTimeMillis())

    /** Kind of the device verdict for [url]; null when there is none or it is blank. */
    fun kindOf(url: String): String? = device[url]?.kind?.takeIf { it.isNotBlank() }
    fun isGood(c: LiveTv.Channel): Boolean = channelGood(c, ::statusOf)

    /** Nothing working yet but some stream still unchecked or geo-blocked. */
    fun isPending(c: LiveTv.Channel): Boolean = channelPending(c, ::statusOf)
    /**
     * A copy, so batch selection is not affected by verdicts arriving meanwhile.
     */
    fun deviceSnapshot(): Map<String, Result> = HashMap(device)

    private val saveLock = Any()
    private fun file(ctx: Context): File = File(File(ctx.filesDir, "livetv").apply { mkdirs() }, "checks.tsv")

    fun init(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            // Double-checked under the lock; `loaded` is volatile so the first check is seen
            // across threads.
            if (loaded) return
            // Bundled server snapshot; prefer the .gz, fall back to the plain asset (no asset -> empty map).
            val tmp = HashMap<String, Char>(20000)
            try {
                // A missing or non-gzip `.gz` asset falls through to the plain asset. If that also
                // fails, the outer catch leaves the map empty.
                val stream: java.io.InputStream = try { GZIPInputStream(ctx.assets.open(ASSET)) } catch (e: Throwable) { ctx.assets.open(ASSET.removeSuffix(".gz")) }
                stream.bufferedReader().useLines { seq ->
                    seq.forEach { l ->
                        val e = parseLine(l) ?: return@forEach
                        tmp[e.first] = e.second
                    }
                }
            } catch (e: Throwable) { /* no bundled snapshot */ }
            // The map is swapped in whole, so readers see either the empty map or the complete
            // snapshot.
            server = tmp
            // Line layout is status, at, kind, url. A URL containing a tab gives more than 4
            // fields and is skipped, as is a line whose time is not a number.
            try {
                file(ctx).takeIf { it.isFile }?.forEachLine { l ->
                    val p = l.split('\t'); if (p.size == 4) p[1].toLongOrNull()?.let { device[p[3]] = Result(p[0].firstOrNull() ?: 'd', p[2], it) }
                }
            } catch (e: Throwable) { /* corrupt device cache -> server-only */ }
            loaded = true
        }
        // Only the call that did the loading reaches this bump, since both early returns skip it.
        _version.update { it + 1 }
    }

    /** Writes the device verdicts younger than twice [DEVICE_TTL_MS] to a temp file and renames it
     *  over checks.tsv. Returns the rename result, or Unit when writing failed. */
    private fun save(ctx: Context): Any = synchronized(saveLock) {
        try {
            val now = System.currentTimeMillis()
            val file = file(ctx)
            val tmp = File(file.parentFile, "checks.tmp")
            // Entries older than 144h are dropped. Those between 72h and 144h are kept but no
            // longer affect status.
            tmp.bufferedWriter().use { w ->
                device.entries.asSequence().filter { now - it.value.at < 2 * DEVICE_TTL_MS }.forEach { (u, r) -> w.write("${r.status}\t${r.at}\t${r.kind}\t$u\n") }
            }
            // Writing to a temp file first keeps a partly written file from replacing checks.tsv.
            tmp.renameTo(file)
        } catch (e: Throwable) {
            Unit
        }
    }

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true).followSslRedirects(true).dns(SecureDns.dns).build()
    }

    // Bounded GET with the per-stream profile; returns code, final url (after redirects), capped body
    // and Content-Type.
    @Throws(IOException::class)
    private fun get(url: String, s: LiveTv.Stream, max: Int): Triple<Int, String, Pair<ByteArray, String?>> {
        val b = Request.Builder().url(url).header("User-Agent", LiveHttp.userAgent(s, null)).header("Accept", "*/*")
        for ((k, v) in LiveHttp.headers(s)) b.header(k, v)
        http.newCall(b.build()).execute().use { resp ->
            val body = resp.body?.let { b2 -> b2.source().apply { request(max.toLong()) }.let { it.buffer.let { buf -> val n = minOf(buf.size, max.toLong()); buf.readByteArray(n) } } } ?: ByteArray(0)
            return Triple(resp.code, resp.request.url.toString(), body to resp.header("Content-Type"))
        }
    }

    /** Network verify of one stream. A master playlist -> probe its first variant; anything else is
     *  classified from the body itself. Every failure becomes a verdict: timeouts `t`, DNS and other
     *  errors `d`. */
    fun checkNow(s: LiveTv.Stream): Result {
        val now = System.currentTimeMillis()
        return try {
            // The main response is capped at 64 KiB and a variant at 32 KiB.
            val (code, finalUrl, main) = get(s.url, s, 64 * 1024)
            if (code !in 200..299) return Result(forHttp(code), "http-$code", now)
            val (status, kind) = classify(main.first, main.second)
            if (status != 'm') return Result(status, kind, now)
            // HLS master -> probe the first variant (the segments live there, not in the master).
            val variant = firstVariant(main.first.toString(Charsets.UTF_8), finalUrl) ?: return Result('d', "empty-master", now)
            val (vCode, _, vBody) = get(variant, s, 32 * 1024)
            if (vCode !in 200..299) return Result(forHttp(vCode), "http-$vCode", now)
            val vText = vBody.first.toString(Charsets.UTF_8)
            // A variant playlist without segment markers is a dead link.
            Result(if (!vText.contains("#EXTINF") && !vText.contains("#EXT-X-PART")) 'd' else 'o', "hls", now)
        } catch (e: InterruptedIOException) {
            Result('t', "timeout", now)
        } catch (e: UnknownHostException) {
            Result('d', "dns", now)
        } catch (e: Throwable) {
            Result('d', "conn", now)
        }
    }

    // Named reasons currently pausing the probes; each probe waits until none is left.
    private val holds = ConcurrentHashMap.newKeySet<String>()
    private val _held = MutableStateFlow(false)
    /** True while any hold reason is set. */
    val held: StateFlow<Boolean> = _held

    fun hold(reason: String, on: Boolean) {
        if (on) holds += reason else holds -= reason
        _held.value = holds.isNotEmpty()
    }

    /** Probes [streams] on the IO dispatcher, [PARALLEL] at a time, then persists the device verdicts. */
    suspend fun run(ctx: Context, streams: List<LiveTv.Stream>) {
        withContext(Dispatchers.IO) {
            init(ctx.applicationContext)
            // init runs first so the snapshot is loaded even when there is nothing to probe.
            if (streams.isEmpty()) return@withContext
            val left = AtomicInteger(streams.size)
            _checking.update { it + streams.size }
            val sem = Semaphore(PARALLEL)
            val lastPub = AtomicLong(System.currentTimeMillis())
            try {
                streams.map { s ->
                    async {
                        sem.withPermit {
                            // The wait happens while holding a permit, so no new probe starts
                            // while held. Probes already inside checkNow run to completion.
                            _held.first { !it }
                            // Cancelling the batch interrupts the blocking HTTP call instead of
                            // waiting out its timeouts.
                            val r = runInterruptible { checkNow(s) }
                            // Timeouts are not stored, so the stream stays due for the next pass.
                            if (r.status != 't') device[s.url] = r
                            left.decrementAndGet()
                            _checking.update { it - 1 }
                            val now = System.currentTimeMillis()
                            val last = lastPub.get()
                            // lastPub starts at batch start, so the first bump comes at least 1500
                            // ms in. The compareAndSet lets only one of the concurrent probes bump
                            // per window.
                            if (shouldPublish(last, now) && lastPub.compareAndSet(last, now)) _version.update { it + 1 }
                        }
                    }
                }.awaitAll()
            } finally {
                // Drop whatever was not checked from the counter, persist, and publish once more.
                _checking.update { (it - left.getAndSet(0)).coerceAtLeast(0) }
                // Runs even when the batch was cancelled, so verdicts already gathered are
                // persisted.
                withContext(NonCancellable) { save(ctx.applicationContext) }
                _version.update { it + 1 }
            }
        }
    }

    suspend fun refresh(ctx: Context, idx: LiveTv.Index, max: Int = 2500) {
        init(ctx.applicationContext)
        val country = try {
            // A blank locale country becomes null, which drops the country tier from the ordering.
            ctx.resources.configuration.locales[0].country.uppercase().takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            null
        }
        val priority = LiveTv.favourites.value + LiveTv.recents.value
        run(ctx, toCheck(idx.channels, deviceSnapshot(), System.currentTimeMillis(), priority, country, max))
    }

    // Daily background check while connected and the battery is not low.
    fun schedule(ctx: Context) {
        try {
            val request = PeriodicWorkRequest.Builder(LiveCheckWorker::class.java, 24L, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true).build()
                ).build()
            // UPDATE keeps an existing schedule under this name and applies the new request to it.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniquePeriodicWork("livetv-check", ExistingPeriodicWorkPolicy.UPDATE, request)
        } catch (e: Throwable) {
        }
    }
}
