/*
 * Keeps one process-wide list of downloads as a StateFlow of DlItem. Every change is a copy made
 * through update(id, fn), and persist snapshots the list to JSON through encode. enqueue builds an
 * item, optionally waits for the user's confirmation, puts the item at the front of the list and
 * calls start, which records a coroutine in jobs on an IO scope. The engine functions (runDirect,
 * runLocal, runAv, runHls, runDash) write into files under cache/dl-parts named after the item id,
 * then merge if needed, pass the result to the antivirus gate and publish it to Downloads or the
 * private folder. Cleanup, delete with undo, rename and batched sharing work on the same list.
 * Most operations need the application context captured by init or by the first enqueue and
 * quietly do nothing without it.
 */
package com.norletia.pro.downloads

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.norletia.pro.convert.Converter
import com.norletia.pro.media.FastStart
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.media.HlsPlaylist
import com.norletia.pro.media.MainVideoParser
import com.norletia.pro.media.MuxPlan
import com.norletia.pro.media.Remux
import com.norletia.pro.media.Dash
import com.norletia.pro.media.AudioExtractor
import com.norletia.pro.ui.Notices
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The process-wide download manager: the list of [DlItem]s, their persistence under
 * `downloads_v3`, the transfer engines per kind, and the file actions of the Downloads screen.
 */
object NorletiaDownloads {

    /**
     * These are the row menu actions; actionsFor chooses which of them each status offers.
     */
    enum class Action { PAUSE, RESUME, RETRY, CANCEL, RENAME, SAVE_PUBLIC, OPEN, OPEN_WITH, SHARE, COPY_LINK, COPY_PATH, DELETE }

    /** Files waiting to be shared in batches; [next] is the index of the batch to send next. */
    data class ShareQueue(
        val batches: List<List<Pair<Uri, String>>>,
        val next: Int,
        val total: Int,
        val quick: Boolean,
        val skipped: Int,
    ) {
        /**
         * Counts the files in batches already sent. For example, batches of sizes 10, 10 and 5
         * with next = 2 give 20.
         */
        val sentUpTo: Int get() = batches.take(next).sumOf { it.size }
    }

    /**
     * This is the single source of truth. Writes go through MutableStateFlow.update, which retries
     * on contention, so progress updates from parallel engines don't overwrite each other. The
     * newest item is first because enqueue prepends.
     */
    internal val _items = MutableStateFlow<List<DlItem>>(emptyList())
    val items: StateFlow<List<DlItem>> = _items.asStateFlow()
    @Volatile var loaded = false
    /**
     * Maps an id to its running job. start checks it to refuse a second job, and pause, cancel and
     * removeEntry remove the job before cancelling it.
     */
    internal val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Null means no batched share is in progress.
     */
    internal val _shareQueue = MutableStateFlow<ShareQueue?>(null)
    val shareQueue: StateFlow<ShareQueue?> = _shareQueue.asStateFlow()
    private val _hidden = MutableStateFlow<Set<String>>(emptySet())
    /** Ids deleted but still inside the undo window. */
    val hiddenIds: StateFlow<Set<String>> = _hidden.asStateFlow()
    @Volatile var lastCopySummary: String = ""
    /**
     * Set to "quick" or "chooser" just before a share activity is launched.
     */
    @Volatile var lastShareRoute: String = ""
    val torrentRemover: (String) -> Unit = TorrentRemover

    /**
     * The undo window for deleteWithUndo is 5 seconds.
     */
    private const val UNDO_MS = 5_000L
    /**
     * Parallel ranged transfer is used only from 4 MiB (4,194,304 bytes) up. Smaller files, and
     * servers without range support, use one stream.
     */
    private const val PARALLEL_MIN = 4L * 1024 * 1024
    /**
     * This is the subfolder under the public Downloads folder, used by both publish and the system
     * download manager fallback.
     */
    private const val PUBLIC_DIR = "NorletiaPro"

    /**
     * SupervisorJob keeps one failed download from cancelling the others. IO suits the blocking
     * network and file work done here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Application context, null until init or an enqueue call sets it. Until then persist, start
     * and cleanupPartials return without doing anything.
     */
    @Volatile private var app: Context? = null
    @Volatile private var wifiOnly = false
    /**
     * Only one pending delete timer exists. A new deleteWithUndo cancels the earlier timer, but
     * the earlier ids stay in the hidden set.
     */
    private var undoJob: Job? = null
    /**
     * Created lazily on the main looper and handed to startShare, so it can post back to the main
     * thread.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // ---- lifecycle -----------------------------------------------------------------------

    private var initStarted = false

    /**
     * Synchronized so two concurrent callers can't both pass the initStarted check; the init work
     * runs at most once per process.
     */
    @Synchronized
    fun init(ctx: Context) {
        if (initStarted) return
        initStarted = true
        app = ctx.applicationContext
        // The application context is used here, so no Activity is kept alive by the background
        // init.
        scope.launch { runDownloadsInit(ctx.applicationContext) }
    }

    /**
     * Only start reads this flag, so jobs that are already running keep going when it changes.
     */
    fun setWifiOnly(on: Boolean) { wifiOnly = on }

    /**
     * Malformed JSON gives an empty list. A single bad element, such as one missing id or url
     * (getString throws), is dropped alone. An unknown status becomes FAILED, and empty strings
     * turn back into null for the nullable fields.
     */
    fun decode(json: String): List<DlItem> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                DlItem(
                    id = o.getString("id"), url = o.getString("url"), title = o.optString("title"),
                    fileName = o.optString("fileName"), mime = o.optString("mime"),
                    source = o.optString("source"),
                    referer = o.optString("referer").takeIf { it.isNotEmpty() },
                    userAgent = o.optString("userAgent").takeIf { it.isNotEmpty() },
                    kind = o.optString("kind", "direct"),
                    totalBytes = o.optLong("totalBytes", -1), downloadedBytes = o.optLong("downloadedBytes"),
                    status = runCatching { DlStatus.valueOf(o.optString("status")) }.getOrDefault(DlStatus.FAILED),
                    error = o.optString("error").takeIf { it.isNotEmpty() },
                    contentUri = o.optString("contentUri").takeIf { it.isNotEmpty() },
                    createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                    segDone = o.optInt("segDone"), segTotal = o.optInt("segTotal"),
                    audioUrl = o.optString("audioUrl"), alts = o.optString("alts"),
                    privateDl = o.optBoolean("privateDl"), viaTor = o.optBoolean("viaTor"),
                )
            }.getOrNull()
        }
    }

    /**
     * Nulls are written as empty strings, which decode turns back into null. Status is stored by
     * enum name. speedBps and etaSec are not saved.
     */
    fun encode(list: List<DlItem>): String = JSONArray().apply {
        list.forEach { d ->
            put(JSONObject().apply {
                put("id", d.id); put("url", d.url); put("title", d.title); put("fileName", d.fileName)
                put("mime", d.mime); put("source", d.source); put("referer", d.referer ?: "")
                put("userAgent", d.userAgent ?: ""); put("kind", d.kind); put("totalBytes", d.totalBytes)
                put("downloadedBytes", d.downloadedBytes); put("status", d.status.name)
                put("error", d.error ?: ""); put("contentUri", d.contentUri ?: ""); put("createdAt", d.createdAt)
                put("segDone", d.segDone); put("segTotal", d.segTotal); put("audioUrl", d.audioUrl)
                put("alts", d.alts); put("privateDl", d.privateDl); put("viaTor", d.viaTor)
            })
        }
    }.toString()

    /**
     * The JSON is taken on the caller's thread at call time, so a later change needs another
     * persist call to reach storage.
     */
    fun persist() {
        val ctx = app ?: return
        val json = encode(_items.value)
        scope.launch { persistDownloads(ctx, json) }
    }

    /**
     * An unknown id leaves the list unchanged. fn may run more than once if another writer races,
     * so it should only build a copy.
     */
    fun update(id: String, fn: (DlItem) -> DlItem) {
        _items.update { list -> list.map { if (it.id == id) fn(it) else it } }
    }

    // ---- enqueue / control ---------------------------------------------------------------

    /** Adds a download and starts it; returns its id. */
    fun enqueue(
        ctx: Context, url: String, basename: String, ext: String, mime: String, kind: String,
        referer: String?, userAgent: String?, audioUrl: String = "", altCandidates: String = "",
    ): String {
        if (app == null) app = ctx.applicationContext
        // For example, basename "a/b" with ext "mp4" gives "a_b.mp4". A blank ext adds no dot.
        val wanted = (if (ext.isBlank()) basename else "$basename.$ext").replace('/', '_')
        // The name only has to be unique among listed items; a name clash on disk is settled later
        // by publish.
        val name = DlNames.uniqueName(wanted) { n -> _items.value.any { it.fileName == n } }
        val item = DlItem(
            id = UUID.randomUUID().toString(), url = url, title = basename, fileName = name, mime = mime,
            source = referer ?: url, referer = referer, userAgent = userAgent, kind = kind,
            audioUrl = audioUrl, alts = altCandidates, privateDl = privateMode(), viaTor = TorModeOff(),
        )
        // The add step runs now or after confirmation. The id is returned either way, even if the
        // user then declines.
        askFirst(item) { _items.update { listOf(item) + it }; persist(); start(item.id) }
        return item.id
    }

    /** Adds an already-downloaded file (from the prompt's cache) to be saved like a download. */
    fun enqueueLocal(ctx: Context, file: File, fileName: String, mime: String, pageUrl: String?): String {
        if (app == null) app = ctx.applicationContext
        // For a local item, url holds the cached file's path, which runLocal opens as a File.
        val item = DlItem(
            id = UUID.randomUUID().toString(), url = file.absolutePath, title = fileName.substringBeforeLast('.'),
            fileName = fileName, mime = mime, source = pageUrl ?: "", referer = pageUrl, userAgent = null,
            kind = "local", totalBytes = file.length(), privateDl = privateMode(),
        )
        askFirst(item) { _items.update { listOf(item) + it }; persist(); start(item.id) }
        return item.id
    }

    /** With "Ask before downloading" on, [add] waits for the confirm dialog ([NextGen.pendingDownload]); cancel drops it. */
    private fun askFirst(item: DlItem, add: () -> Unit) {
        if (NextGen.askBeforeDownload) NextGen.pendingDownload = NextGen.PendingDownload(item.fileName, item.totalBytes, item.mime, add)
        else add()
    }

    fun start(id: String) {
        val ctx = app ?: return
        // A second start while the job is active is ignored.
        if (jobs[id]?.isActive == true) return
        // When off Wi-Fi in Wi-Fi-only mode, the item is marked waiting and saved, but it is not
        // restarted from here.
        if (wifiOnly && !onWifi(ctx)) { update(id, StartUnsafeWaiting); persist(); return }
        update(id, StartUnsafeRunning)
        DownloadService.startSafely(ctx)
        // The job is created lazily and stored in jobs before its body begins, so the running task
        // can already find its own entry.
        val job = scope.launch(start = CoroutineStart.LAZY) { StartUnsafeTask(ctx, id).run() }
        jobs[id] = job
        job.start()
    }

    /**
     * Ethernet counts as Wi-Fi. Any lookup error returns false, which puts the item into waiting.
     */
    private fun onWifi(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }.getOrDefault(false)

    fun pause(id: String) {
        // Removing the job first lets a later start launch again. The part file is not deleted, so
        // resume can continue from it.
        jobs.remove(id)?.cancel()
        update(id, PauseActiveItem)
        persist()
    }

    fun resume(id: String) = start(id)

    fun retry(id: String) {
        // The item is reset, and start then launches it like a new job.
        update(id, ResetForRetry)
        start(id)
    }

    /**
     * Captures the context first, so retry also works before init has run.
     */
    fun retry(ctx: Context, id: String) {
        if (app == null) app = ctx.applicationContext
        retry(id)
    }

    fun cancel(id: String) {
        val job = jobs.remove(id)
        job?.cancel()
        update(id, CancelDownloadItem)
        // Partial files are deleted only after the cancelled job has finished, so a worker still
        // writing cannot leave a part behind after cleanup.
        scope.launch { runCatching { job?.join() }; cleanupPartials(id) }
        persist()
    }

    /**
     * Moves a failed item to its next alternate source (one per line of [DlItem.alts]: kind, url,
     * audio url, ext separated by tabs), or hands a plain file to the system download manager.
     * Returns false when neither applies.
     */
    suspend fun fallBack(ctx: Context, id: String, e: Throwable): Boolean {
        val item = _items.value.firstOrNull { it.id == id } ?: return false
        val why = DirectTransfer.explain(e.message ?: e.javaClass.simpleName)
        // A "#system" line is a marker, not a source. Each remaining line is one alternate, tried
        // in order.
        val lines = item.alts.lines().filter { it.isNotBlank() && it != "#system" }
        if (lines.isNotEmpty()) {
            val f = lines.first().split('\t')
            // A first line with fewer than three fields ends the fallback and is not consumed.
            if (f.size < 3) return false
            cleanupPartials(id)
            // Fields are kind, url, audio url and an optional ext; the other lines remain as the
            // new alts. For example, alts "hls\tU\t\tmp4\ndirect\tV\t" switches to hls at U and
            // leaves "direct\tV\t".
            update(id, FallBackSource(f, why, f.getOrElse(3) { "" }, lines.drop(1).joinToString("\n")))
            persist()
            // The restart runs on the scope after a delay, so this function returns true straight
            // away.
            scope.launch { startAfterDelay(id) }
            return true
        }
        // The system download manager is only used for http(s) items of kind direct or file, and
        // never when alts is exactly "#system".
        if (item.alts == "#system" || item.kind !in setOf("direct", "file") || !item.url.startsWith("http")) return false
        if (DlRetry.isRefused(e.message)) return false
        return runCatching {
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            val req = android.app.DownloadManager.Request(Uri.parse(item.url))
                .setTitle(item.fileName)
                .setMimeType(item.mime)
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$PUBLIC_DIR/${item.fileName}")
            // These are the same headers the app's own requests would use, but built with media =
            // false. A header the request rejects is skipped.
            RequestHeaders.build(item.url, item.referer, item.userAgent, media = false)
                .forEach { (k, v) -> runCatching { req.addRequestHeader(k, v) } }
            dm.enqueue(req)
            cleanupPartials(id)
            // The item is marked as handed over only after dm.enqueue succeeded.
            update(id, FallBackSystem(why))
            true
        }.getOrDefault(false)
    }

    // ---- engines -------------------------------------------------------------------------

    private fun partsDir(ctx: Context): File = File(ctx.cacheDir, "dl-parts").apply { mkdirs() }

    /**
     * Files are named id + suffix + ".part", so cleanupPartials and cleanOrphans can find every
     * piece by id prefix.
     */
    private fun partFile(ctx: Context, id: String, suffix: String = ""): File = File(partsDir(ctx), "$id$suffix.part")

    private fun proxyOf(item: DlItem): Proxy = DownloadRoute.proxyFor(item.viaTor, 0, null)

    /**
     * With to = -1 the range is open-ended from the from offset.
     */
    private fun open(item: DlItem, url: String, from: Long, to: Long = -1L): HttpURLConnection {
        val c = URL(url).openConnection(proxyOf(item)) as HttpURLConnection
        c.connectTimeout = 20_000
        c.readTimeout = 30_000
        c.instanceFollowRedirects = true
        RequestHeaders.apply(c, RequestHeaders.build(url, item.referer, item.userAgent, from, true, to))
        return c
    }

    private fun fetchBytes(item: DlItem, url: String, from: Long = 0L, len: Long = -1L): ByteArray {
        // A positive len gives an inclusive end. For example, from 100 with len 50 asks for bytes
        // 100–149.
        val c = open(item, url, from, if (len > 0) from + len - 1 else -1L)
        try {
            val code = c.responseCode
            // Any non-2xx response becomes an IOException with the explained HTTP message.
            if (code !in 200..299) throw IOException(DirectTransfer.explain("HTTP $code"))
            val bytes = c.inputStream.use { it.readBytes() }
            // A server that ignores Range sends the whole resource; cut the asked-for slice out of it.
            return if (code == 200 && len > 0 && bytes.size > len) bytes.copyOfRange(from.toInt(), (from + len).toInt()) else bytes
        } finally { c.disconnect() }
    }

    /** Transfers [url] into [part] (ranged and parallel when the server allows it). */
    private suspend fun transfer(item: DlItem, url: String, part: File, onProgress: (Long, Long) -> Unit): Long {
        // This activity check goes to both engines, so they stop when this coroutine is cancelled.
        val active = TransferActive(coroutineContext)
        // A .ranges sidecar next to a part marks it as belonging to a parallel transfer.
        val side = File(part.path + ".ranges")
        // A probe that throws counts as no range support, and the single-stream path is used.
        val probe = runCatching { ParallelTransfer.probe { f, t -> open(item, url, f, t) } }.getOrNull()
        if (probe != null && probe.ranges && probe.total >= PARALLEL_MIN) {
            val r = ParallelTransfer.run(part, probe.total, { f, t -> open(item, url, f, t) },
                DownloadRoute.MAX_CONNECTIONS, active, onProgress, validator = probe.validator)
            // Cancellation during the parallel run is raised here instead of returning a partial
            // count.
            coroutineContext.ensureActive()
            // An incomplete parallel result is discarded, and the single stream starts again from
            // an empty part.
            if (r.complete) return r.bytes
            part.delete()
        } else if (side.exists()) {
            // A parallel part is pre-sized, so its length is no resume offset for a single stream.
            side.delete(); part.delete()
        }
        // Each request opens at the offset DirectTransfer asks for, which lets it continue an
        // existing part.
        val r = DirectTransfer.run(part, { from -> open(item, url, from) }, active, onProgress)
        coroutineContext.ensureActive()
        return r.bytes
    }

    internal suspend fun runDirect(ctx: Context, item: DlItem) {
        val part = partFile(ctx, item.id)
        // Bytes already on disk from an earlier attempt are given to the progress callback, so
        // speed is measured on new bytes only.
        val startBytes = if (part.exists()) part.length() else 0L
        val have = transfer(item, item.url, part, RunDirectHaveProgress(System.nanoTime(), startBytes, item))
        // The finished part goes through the antivirus gate before anything is published.
        NorletiaAntivirus.gate(part, item.fileName)
        update(item.id, RunDirectFinishing(have))
        val name = item.fileName
        // A blank mime is guessed from the extension. For example, "clip.webm" uses
        // DlNames.mimeFor("webm"), or application/octet-stream when that returns null.
        val mime = item.mime.ifBlank { DlNames.mimeFor(DlNames.extOf(name)) ?: "application/octet-stream" }
        // For extract-audio, only the extracted audio track is saved; the downloaded video part is
        // deleted.
        if (item.kind == "extract-audio") {
            update(item.id, RunDirectFfProgress(0))
            val res = AudioExtractor.extract(part, partsDir(ctx), item.id)
                ?: throw IOException("Couldn't extract the audio track from this video")
            RunDirectFfCallback(item)(100)
            update(item.id, RunDirectSavingAgain)
            // For example, "song.mp4" with res.ext "m4a" becomes "song.m4a".
            val audioName = "${name.substringBeforeLast('.')}.${res.ext}"
            val uri = publish(ctx, res.file, audioName, res.mime, RunDirectUriCallbackAgain(item))
                ?: throw IOException("Couldn't save to Downloads")
            // The size is read before the file is deleted.
            val size = res.file.length()
            res.file.delete(); part.delete()
            update(item.id, RunDirectCompleted(uri, res, audioName, size))
            return
        }
        update(item.id, RunDirectSavingStatus)
        val uri = publish(ctx, part, name, mime, RunDirectUriCallback(item))
            ?: throw IOException("Couldn't save to Downloads")
        part.delete()
        update(item.id, RunDirectCompletedKnown(uri, name, mime, have))
    }

    internal suspend fun runLocal(ctx: Context, item: DlItem) {
        val src = File(item.url)
        // When the cached source has been removed, the item fails with this message.
        if (!src.exists()) throw IOException("The file is gone — download it again")
        update(item.id, RunLocalSaving(src))
        val uri = publish(ctx, src, item.fileName, item.mime, RunLocalUriCallback(item))
            ?: throw IOException("Couldn't save to Downloads")
        // The cached source file is left in place here.
        update(item.id, RunLocalCompleted(uri, src.length()))
    }

    /** Separate video and audio streams, fetched side by side and merged into one MP4. */
    internal suspend fun runAv(ctx: Context, item: DlItem) {
        val v = partFile(ctx, item.id, "-v"); val a = partFile(ctx, item.id, "-a")
        // These shared counters let each stream's callback see the other's bytes. A total of -1
        // means the size is not yet known.
        val vb = Ref.LongRef(); val vt = Ref.LongRef(); val ab = Ref.LongRef(); val at = Ref.LongRef()
        vt.element = -1L; at.element = -1L
        val t0 = System.nanoTime()
        // Both transfers run side by side. If one fails, the other is cancelled and the error
        // propagates, and merging starts only after both finish.
        coroutineScope {
            val dv = async { transfer(item, item.url, v, RunAvEmitFirst(vb, vt, ab, t0, item, at)) }
            val da = async { transfer(item, item.audioUrl, a, RunAvEmitSecond(ab, at, vb, t0, item, vt)) }
            dv.await(); da.await()
        }
        mergeAndSave(ctx, item, listOf(v, a))
    }

    internal fun runAvEmit(vb: Ref.LongRef, ab: Ref.LongRef, t0: Long, item: DlItem, vt: Ref.LongRef, at: Ref.LongRef) {
        val secs = (System.nanoTime() - t0) / 1e9
        val done = vb.element + ab.element
        // The total is known only when both sides are, for example 80 MB of video plus 5 MB of
        // audio gives 85 MB. Otherwise it is -1, which formatBytes shows as "?".
        val total = if (vt.element > 0 && at.element > 0) vt.element + at.element else -1L
        // Speed is reported only after half a second. For example, 10 MB in 2 s gives 5 MB/s.
        update(item.id) { it.copy(downloadedBytes = done, totalBytes = total,
            speedBps = if (secs > 0.5) (done / secs).toLong() else 0L) }
    }

    internal suspend fun runHls(ctx: Context, item: DlItem) {
        // The first fetch may return a master playlist or a media playlist.
        val master = String(fetchBytes(item, item.url))
        var videoUrl = item.url
        var audioUrl: String? = item.audioUrl.ifBlank { null }
        if (master.contains("#EXT-X-STREAM-INF")) {
            // The tallest variant wins. An audio url already stored on the item takes priority
            // over the master's audio rendition.
            val best = MainVideoParser.parseHlsVariants(item.url, master).maxByOrNull { it.heightPx }
                ?: throw IOException("No playable variant in this stream")
            videoUrl = best.url
            audioUrl = audioUrl ?: MainVideoParser.hlsAudioRendition(item.url, master, best.url)
        }
        // The master text is reused when no variant switch happened, which saves a second fetch.
        val vPl = HlsPlaylist.parse(videoUrl, if (videoUrl == item.url) master else String(fetchBytes(item, videoUrl)))
        val aPl = audioUrl?.let { HlsPlaylist.parse(it, String(fetchBytes(item, it))) }
        // DRM is rejected before any segment is fetched.
        if (vPl.drm || aPl?.drm == true) throw IOException("This stream is DRM-protected and can't be downloaded")
        if (vPl.segments.isEmpty()) throw IOException("The stream has no segments")
        val vDone = Ref.IntRef(); val aDone = Ref.IntRef(); val vTot = Ref.IntRef(); val aTot = Ref.IntRef()
        val vB = Ref.LongRef(); val aB = Ref.LongRef()
        // aTot stays 0 when there is no audio rendition, so the combined totals count video only.
        vTot.element = vPl.segments.size; aTot.element = aPl?.segments?.size ?: 0
        val t0 = System.nanoTime()
        val v = partFile(ctx, item.id, "-v.ts")
        val a = partFile(ctx, item.id, "-a.ts")
        coroutineScope {
            // The video and audio renditions are fetched at the same time into separate .ts parts.
            val dv = async { fetchRendition(item, vPl, v, RenditionSegmentCallback(RunHlsVideoEmit(vDone, vTot, vB, t0, aB, item, aDone, aTot), vPl)) }
            val da = aPl?.let { pl -> async { fetchRendition(item, pl, a, RenditionSegmentCallback(RunHlsAudioEmit(aDone, aTot, aB, t0, vB, item, vDone, vTot), pl)) } }
            dv.await(); da?.await()
        }
        // Only the video part is merged when there is no audio rendition.
        mergeAndSave(ctx, item, if (aPl != null) listOf(v, a) else listOf(v))
    }

    internal fun runHlsEmit(
        t0: Long, vB: Ref.LongRef, aB: Ref.LongRef, item: DlItem,
        vDone: Ref.IntRef, aDone: Ref.IntRef, vTot: Ref.IntRef, aTot: Ref.IntRef,
    ) {
        val secs = (System.nanoTime() - t0) / 1e9
        val bytes = vB.element + aB.element
        // Segment counts and bytes of both renditions are combined. Speed is shown only after 1 s.
        update(item.id) { it.copy(segDone = vDone.element + aDone.element, segTotal = vTot.element + aTot.element,
            downloadedBytes = bytes, speedBps = if (secs > 1) (bytes / secs).toLong() else 0L) }
    }

    /** Appends the init segment and every media segment (decrypted when AES-128) to [out]. */
    private suspend fun fetchRendition(item: DlItem, pl: HlsPlaylist.Media, out: File, onSeg: (Int, Long) -> Unit) {
        // Each key url is fetched once per rendition and reused by later segments.
        val keys = HashMap<String, ByteArray>()
        var bytes = 0L
        out.outputStream().use { os ->
            pl.initUrl?.let { os.write(fetchBytes(item, it, pl.initRangeStart.coerceAtLeast(0), pl.initRangeLen)) }
            pl.segments.forEachIndexed { i, s ->
                coroutineContext.ensureActive()
                // A negative range start is treated as 0, and a rangeLen of 0 or less fetches the
                // whole resource.
                var data = fetchBytes(item, s.url, s.rangeStart.coerceAtLeast(0), s.rangeLen)
                // Decryption happens only when the segment has both a key url and an IV.
                if (s.keyUrl != null && s.iv != null) {
                    val key = keys.getOrPut(s.keyUrl) { fetchBytes(item, s.keyUrl) }
                    data = HlsPlaylist.decrypt(data, key, s.iv)
                }
                os.write(data)
                bytes += data.size
                // The callback receives the 1-based count of segments done and the running byte
                // total.
                onSeg(i + 1, bytes)
            }
        }
    }

    internal suspend fun runDash(ctx: Context, item: DlItem) {
        // The plan's error message is shown to the user as the failure.
        val plan = Dash.plan(item.url, String(fetchBytes(item, item.url)))
        plan.error?.let { throw IOException(it) }
        val tracks = listOfNotNull(plan.video, plan.audio)
        if (tracks.isEmpty()) throw IOException("No downloadable track in this stream")
        // The total segment count across all tracks is set once, before any fetch.
        update(item.id, RunDashTotalUpdate(tracks.sumOf { it.segments.size }))
        // Each track writes only to its own slot k, so the parallel tasks don't share cells.
        val done = IntArray(tracks.size); val bytes = LongArray(tracks.size)
        val t0 = System.nanoTime()
        // Parts are named "-0", "-1" and so on, in the same order as tracks.
        val files = tracks.mapIndexed { k, _ -> partFile(ctx, item.id, "-$k") }
        coroutineScope {
            tracks.mapIndexed { k, t ->
                async {
                    val cb = RunDashOkProgress(done, k, bytes, t0, item)
                    var b = 0L
                    files[k].outputStream().use { os ->
                        t.initUrl?.let { val d = fetchBytes(item, it); os.write(d); b += d.size }
                        t.segments.forEachIndexed { i, u ->
                            coroutineContext.ensureActive()
                            // Segments are fetched whole, with no range and no decryption.
                            val d = fetchBytes(item, u); os.write(d); b += d.size
                            // The callback receives this track's segment count and its running
                            // byte total.
                            cb(i + 1, b)
                        }
                    }
                }
            }.forEach { it.await() }
        }
        // Merging starts only after every track has finished.
        mergeAndSave(ctx, item, files)
    }

    /**
     * One worker of a multi-piece transfer: claims the next piece while any remain and fetches it
     * (piece 0 is the item's url, piece 1 its audio url) into its own file, adding to the shared
     * byte count. The first failure is recorded in [failure] and stops the other workers.
     */
    internal fun runDownload(
        context: CoroutineContext, failure: AtomicReference<Throwable?>, remaining: AtomicInteger,
        pieces: List<File>, target: File, item: DlItem, progress: ConcurrentHashMap<Int, Long>,
        bytes: AtomicLong, finished: AtomicInteger,
    ) {
        // The loop runs while the scope is active and no worker has failed.
        val active = IsScopeActive(context)
        while (active() && failure.get() == null) {
            // remaining counts down across workers. With 2 pieces, the values 2, 1, 0 give indices
            // 0, 1, 2, and index 2 is out of range, which ends that worker.
            val idx = pieces.size - remaining.getAndDecrement()
            if (idx !in pieces.indices) return
            // Only indices 0 and 1 have their own urls; any later index would fetch audioUrl
            // again.
            val url = if (idx == 0) item.url else item.audioUrl
            try {
                // The stop check also watches failure, so one failed worker halts the others
                // mid-transfer.
                DirectTransfer.run(pieces[idx], { from -> open(item, url, from) }, { active() && failure.get() == null },
                    { b, _ -> progress[idx] = b; bytes.set(progress.values.sum()) })
                finished.incrementAndGet()
            } catch (t: Throwable) {
                // Only the first failure is kept; the loop then ends at its next check.
                failure.compareAndSet(null, t)
            }
        }
        // When the scope was cancelled, the target file is deleted.
        if (!active()) target.delete()
    }

    /** Joins the pieces into one file (moved as is when already MP4, remuxed otherwise) and saves it. */
    private suspend fun mergeAndSave(ctx: Context, item: DlItem, pieces: List<File>) {
        // Cancellation is checked before any merging work starts.
        coroutineContext.ensureActive()
        // The first piece's header bytes decide the container; a null sniff becomes an empty
        // string.
        val sniffed = DlNames.sniff(DlNames.head(pieces.first())) ?: ""
        val base = item.fileName.substringBeforeLast('.')
        // MOVE keeps the first piece as it is, with the item's name and mime. Otherwise the pieces
        // are remuxed and named base + the new extension.
        val (out, name, mime) = if (MuxPlan.decide(sniffed, pieces.size) == MuxPlan.Action.MOVE) {
            Triple(pieces.first(), item.fileName, item.mime)
        } else {
            update(item.id, ConvertingProgress(pieces))
            // A null result from the remux becomes an IOException.
            val r = Remux.toContainer(pieces, partsDir(ctx), item.id, MergedProgressReporter(item.id))
                ?: throw IOException("Couldn't convert the stream to MP4")
            Triple(r.file, "$base.${r.ext}", r.mime)
        }
        // The merged or moved file goes through the antivirus gate before it is published.
        NorletiaAntivirus.gate(out, name)
        update(item.id, SavingToDownloads)
        val uri = publish(ctx, out, name, mime, UriProgressReporter(item.id))
            ?: throw IOException("Couldn't save to Downloads")
        // The size is read before the pieces and the output are deleted.
        val size = out.length()
        (pieces + out).forEach { it.delete() }
        update(item.id, MarkCompleted(uri, name, mime, size))
    }

    // ---- files ---------------------------------------------------------------------------

    fun privateMode(): Boolean = PrivateModeProvider()

    /**
     * This is the private folder under internal files, created on demand.
     */
    fun privateDir(ctx: Context): File = File(ctx.filesDir, "private_downloads").apply { mkdirs() }

    /**
     * Saves [src] under Download/NorletiaPro (MediaStore on Android 10+, the public folder before),
     * or into the private folder in private mode. MP4s are written with their index up front.
     */
    fun publish(ctx: Context, src: File, name: String, mime: String, onProgress: (Int) -> Unit = {}): Uri? {
        // This one writer is used by every target: MediaStore, the private folder and the public
        // folders.
        fun copy(out: java.io.OutputStream) {
            // streamTo writes the whole file either way: rebuilt, or copied as is when it needs no rebuild.
            if (mime.startsWith("video/mp4")) { FastStart.streamTo(src, out, onProgress); return }
            src.inputStream().use { input ->
                val buf = ByteArray(256 * 1024); var done = 0L; val total = src.length().coerceAtLeast(1)
                // Progress is a percentage of the source length, which is coerced to at least 1 so
                // an empty file never divides by zero. For example, 128 KiB of 512 KiB gives 25.
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n); done += n
                    onProgress((done * 100 / total).toInt())
                }
            }
        }
        fun toDir(dir: File): Uri {
            dir.mkdirs()
            // Names clash only with files already in the target folder. For example, "a.mp4" may
            // become a numbered variant.
            val f = File(dir, DlNames.uniqueName(name) { File(dir, it).exists() })
            f.outputStream().use { copy(it) }
            return Uri.fromFile(f)
        }
        // Private mode never touches public storage.
        if (privateMode()) return runCatching { toDir(privateDir(ctx)) }.getOrNull()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_DIR")
                    // IS_PENDING 1 keeps the entry hidden from other apps until it is set back to
                    // 0 after the copy.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val r = ctx.contentResolver
                // A refused insert yields null, which leads to the app-folder fallback.
                val u = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
                try {
                    (r.openOutputStream(u) ?: throw IOException("no output stream")).use { copy(it) }
                    r.update(u, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                    u
                } catch (t: Throwable) { runCatching { r.delete(u, null, null) }; throw t }
            }.getOrNull()
            // A failed copy has already deleted its MediaStore row before this fallback.
            if (uri != null) return uri
            // MediaStore refused: keep the file in the app's own Downloads folder.
            return runCatching { toDir(File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir, PUBLIC_DIR)) }.getOrNull()
        }
        // Before Android 10 the file is written straight into the public Downloads folder.
        @Suppress("DEPRECATION")
        return runCatching { toDir(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PUBLIC_DIR)) }.getOrNull()
    }

    fun cleanupPartials(id: String) {
        val ctx = app ?: return
        // Every file whose name starts with the id is deleted, whatever its suffix.
        partsDir(ctx).listFiles()?.filter { it.name.startsWith(id) }?.forEach { it.delete() }
    }

    fun purgeLeftovers(ctx: Context, id: String, item: DlItem) {
        cleanupPartials(id)
        // A private download lives only in the app's folder, so it goes with its entry.
        if (item.privateDl) item.contentUri?.let { Uri.parse(it).path }?.let { File(it).delete() }
    }

    /** Deletes partial files that belong to no listed download. */
    fun cleanOrphans(ctx: Context) {
        val ids = _items.value.map { it.id }
        // A part file is kept only when its name starts with a listed item's id.
        partsDir(ctx).listFiles()?.filter { f -> ids.none { f.name.startsWith(it) } }?.forEach { it.delete() }
    }

    /** Removes empty partial files and range sidecars whose part is gone. */
    fun sweepBrokenPartials(ctx: Context) {
        // A sidecar whose part is gone is deleted, and so is an empty part file.
        partsDir(ctx).listFiles()?.forEach { f ->
            if (f.name.endsWith(".ranges") && !File(f.path.removeSuffix(".ranges")).exists()) f.delete()
            else if (f.name.endsWith(".part") && f.length() == 0L) f.delete()
        }
    }

    /** Deletes the saved file of a download (and its entry). */
    fun deleteFile(ctx: Context, id: String) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        // The saved file is deleted before the entry, and entry removal also clears any partial
        // files.
        item.contentUri?.let { u -> deleteUri(ctx, Uri.parse(u)) }
        removeEntry(ctx, id, item)
    }

    private fun deleteUri(ctx: Context, uri: Uri) {
        runCatching {
            // A file uri is deleted on disk; any other uri is deleted through the content
            // resolver.
            if (uri.scheme == "file") File(uri.path ?: return).delete()
            else ctx.contentResolver.delete(uri, null, null)
        }
    }

    private fun removeEntry(ctx: Context, id: String, item: DlItem) {
        val job = jobs.remove(id)
        job?.cancel()
        _items.update { l -> l.filterNot { it.id == id } }
        // With a running job, purging waits for it to end; otherwise leftovers are purged at once.
        if (job != null) scope.launch { purgeItemAfterJoin(job, ctx, id, item) } else purgeLeftovers(ctx, id, item)
        persist()
    }

    /**
     * Each id is deleted in turn, with no undo.
     */
    fun delete(ctx: Context, ids: List<String>) = ids.forEach { deleteFile(ctx, it) }

    fun delete(ctx: Context, item: DlItem) = deleteFile(ctx, item.id)

    fun deleteMany(ctx: Context, ids: List<String>) = delete(ctx, ids)

    /** Hides the items at once and deletes them when the undo window has passed. */
    fun deleteWithUndo(ctx: Context, ids: List<String>) {
        undoJob?.cancel()
        // Hidden ids accumulate across calls until a commit or an undo.
        _hidden.update { it + ids }
        undoJob = scope.launch { commitDeleteAfter(UNDO_MS, ctx.applicationContext) }
    }

    fun undoDelete(ctx: Context) {
        undoJob?.cancel(); undoJob = null
        // Undo restores every hidden id, not only those from the latest call.
        _hidden.value = emptySet()
    }

    fun commitDelete(ctx: Context) {
        // The set is cleared before deleting, so the list shows no gap while files go.
        val ids = _hidden.value.toList()
        _hidden.value = emptySet()
        delete(ctx, ids)
    }

    /**
     * Hides items without starting any timer.
     */
    fun hide(ids: List<String>) = _hidden.update { it + ids }

    fun remove(id: String) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        val ctx = app
        // Without a context, only the list entry goes, with no file cleanup and no persist.
        if (ctx != null) removeEntry(ctx, id, item) else _items.update { l -> l.filterNot { it.id == id } }
    }

    fun removeFromList(item: DlItem) = remove(item.id)

    /** Drops finished entries from the list (their files stay); returns how many. */
    fun clearCompleted(): Int {
        // The count is taken from the list just before it is filtered.
        val n = _items.value.count { it.status == DlStatus.COMPLETED }
        _items.update { l -> l.filterNot { it.status == DlStatus.COMPLETED } }
        persist()
        return n
    }

    /** Checks a new name: trimmed, file-safe, keeps the old extension if none was typed. */
    fun sanitizeRename(oldName: String, input: String): String? {
        // For example, old "a.mp4" with input " clip " gives "clip.mp4". Input "x/y" gives
        // "x_y.mp4". Input "a.mp4" gives null, because nothing changed.
        val raw = input.trim()
        if (raw.isBlank()) return null
        val ext = DlNames.extOf(oldName)
        val withExt = if (ext.isNotEmpty() && DlNames.extOf(raw).isEmpty()) "$raw.$ext" else raw
        return withExt.replace('/', '_').takeIf { it != oldName }
    }

    /** Renames the saved file; returns null on success or why it failed. */
    fun renameFile(ctx: Context, id: String, input: String): String? {
        val item = _items.value.firstOrNull { it.id == id } ?: return "Download not found"
        val newName = sanitizeRename(item.fileName, input) ?: return "Enter a new name"
        val uri = item.contentUri?.let { Uri.parse(it) }
        // An item with no saved file only gets its entry renamed.
        val ok = when {
            uri == null -> true
            uri.scheme == "file" -> {
                val f = File(uri.path ?: "")
                // The file is renamed inside its current folder, and the stored uri then points to
                // the new file.
                val nf = File(f.parentFile, newName)
                (f.exists() && f.renameTo(nf)).also { if (it) update(id, SetFileUriItem(nf)) }
            }
            else -> runCatching {
                // Success means at least one row was updated.
                ctx.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, newName) }, null, null) > 0
            }.getOrDefault(false)
        }
        if (!ok) return "Couldn't rename the file"
        // The entry's name changes only after the file rename succeeded.
        update(id, RenameEntryItem(newName))
        persist()
        return null
    }

    fun rename(ctx: Context, item: DlItem, input: String) {
        val err = renameFile(ctx, item.id, input)
        // A null result means success and shows "Renamed"; otherwise the error text is shown.
        Notices.toast(ctx, err ?: "Renamed")
    }

    /** Copies a private download to Download/NorletiaPro. */
    fun savePrivateToPublic(ctx: Context, id: String, done: (Boolean) -> Unit) {
        val item = _items.value.firstOrNull { it.id == id }
        // Only a uri with a path can be copied, and the copy runs on the background scope.
        val path = item?.contentUri?.let { Uri.parse(it).path }
        if (item == null || path == null) { done(false); return }
        scope.launch { savePrivateToPublic(ctx, path, item, done) }
    }

    fun open(ctx: Context, id: String) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        val uri = item.contentUri ?: return
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(shareUri(ctx, Uri.parse(uri)), item.mime.ifBlank { "*/*" })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { Notices.toast(ctx, "No app can open this file") }
    }

    // ---- share ---------------------------------------------------------------------------

    private fun shareUri(ctx: Context, uri: Uri): Uri =
        if (uri.scheme == "file") runCatching {
            // If the provider rejects the path, the original uri is used instead.
            FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", File(uri.path!!))
        }.getOrDefault(uri) else uri

    /** Finished files that still exist, as (uri, mime); the count of the others. */
    fun prepareShare(ctx: Context, items: List<DlItem>): Pair<List<Pair<Uri, String>>, Int> {
        // Skipped are entries that have no uri, are not completed, or are file uris whose file is
        // gone.
        val ok = items.mapNotNull { d ->
            val u = d.contentUri?.let { Uri.parse(it) } ?: return@mapNotNull null
            if (d.status != DlStatus.COMPLETED) return@mapNotNull null
            if (u.scheme == "file" && !File(u.path ?: "").exists()) return@mapNotNull null
            shareUri(ctx, u) to d.mime.ifBlank { "*/*" }
        }
        // For example, 5 items with 3 usable give 2 skipped.
        return ok to (items.size - ok.size)
    }

    /** Packs the files into one zip in the cache; null when it can't be built. */
    fun zipForShare(ctx: Context, files: List<Pair<Uri, String>>): Uri? = runCatching {
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val zip = File(dir, "NorletiaPro-${System.currentTimeMillis()}.zip")
        val names = HashSet<String>()
        // Entry names stay unique within the zip, so a second "a.jpg" gets a new name. A uri that
        // can't be opened is left out.
        ZipOutputStream(zip.outputStream()).use { zos ->
            files.forEach { (u, _) ->
                val n = DlNames.uniqueName(Converter.displayName(ctx, u)) { it in names }
                names += n
                ctx.contentResolver.openInputStream(u)?.use { input ->
                    zos.putNextEntry(ZipEntry(n)); input.copyTo(zos); zos.closeEntry()
                }
            }
        }
        // The zip is handed out through the same FileProvider authority.
        FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", zip)
    }.getOrNull()

    fun buildShareIntent(files: List<Pair<Uri, String>>): Intent {
        val mimes = files.map { it.second }.distinct()
        val type = if (mimes.size == 1) mimes[0] else mimes.map { it.substringBefore('/') }.distinct()
            .singleOrNull()?.let { "$it/*" } ?: "*/*"
        // The list must not be empty, because files[0] is read here and for clipData.
        val intent = if (files.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, files[0].first)
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { it.first }))
        intent.type = type
        // clipData carries every uri, so the read grant reaches all of them.
        intent.clipData = android.content.ClipData.newRawUri("", files[0].first).apply {
            files.drop(1).forEach { addItem(android.content.ClipData.Item(it.first)) }
        }
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Sends straight to the last app used for quick share, or to the chooser. */
    fun launchQuick(ctx: Context, intent: Intent, title: String): Boolean = try {
        // The route is recorded before launch. The system chooser is used, and clipData is copied
        // onto it so the grant reaches the chosen app. Any exception returns false.
        lastShareRoute = "quick"
        val chooser = Intent.createChooser(intent, title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        chooser.clipData = intent.clipData
        ctx.startActivity(chooser); true
    } catch (_: Throwable) { false }

    fun shareNextBatch(ctx: Context) {
        val q = _shareQueue.value ?: return
        // An exhausted queue is cleared without launching anything.
        if (q.next >= q.batches.size) { _shareQueue.value = null; return }
        val intent = buildShareIntent(q.batches[q.next])
        val title = "Send ${q.batches[q.next].size} files"
        val ok = if (q.quick) launchQuick(ctx, intent, title) else runCatching {
            lastShareRoute = "chooser"
            ctx.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .also { it.clipData = intent.clipData }); true
        }.getOrDefault(false)
        // Any launch failure drops the whole queue.
        if (!ok) { Notices.toast(ctx, "No app can receive these files"); _shareQueue.value = null; return }
        // The queue advances one batch, and it is cleared after the last batch goes out.
        _shareQueue.value = if (q.next + 1 >= q.batches.size) null else q.copy(next = q.next + 1)
    }

    fun shareNext(ctx: Context) = shareNextBatch(ctx)

    fun cancelShareQueue() { _shareQueue.value = null }

    fun cancelShare() = cancelShareQueue()

    /**
     * The share is prepared on the background scope, and the main handler is passed along; quick
     * is false here.
     */
    fun systemShare(ctx: Context, items: List<DlItem>) { scope.launch { startShare(ctx, items, main, false) } }

    fun shareFiles(ctx: Context, items: List<DlItem>) = systemShare(ctx, items)

    fun quickShareAsync(ctx: Context, items: List<DlItem>) { scope.launch { startShare(ctx, items, main, true) } }

    fun startShareQueue(ctx: Context, items: List<DlItem>) = quickShareAsync(ctx, items)

    // ---- UI support ----------------------------------------------------------------------

    fun formatBytes(b: Long): String = when {
        b < 0 -> "?"
        // For example, 1536 gives "1.5 KB" and 5 GiB gives "5.00 GB".
        b < 1024 -> "$b B"
        b < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", b / 1024.0)
        b < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024 * 1024))
    }

    fun formatEta(sec: Long): String = when {
        // For example, 125 gives "2m 5s left" and 3725 gives "1h 2m left".
        sec < 60 -> "${sec}s left"
        sec < 3600 -> "${sec / 60}m ${sec % 60}s left"
        else -> "${sec / 3600}h ${(sec % 3600) / 60}m left"
    }

    /**
     * A stored etaSec wins. Otherwise the remaining bytes are divided by speed, for example (100
     * MB − 40 MB) at 2 MB/s gives 30 s. Unknown or finished gives null.
     */
    fun remainingSeconds(item: DlItem): Long? = item.etaSec ?: run {
        if (item.speedBps <= 0 || item.totalBytes <= 0 || item.downloadedBytes >= item.totalBytes) null
        else (item.totalBytes - item.downloadedBytes) / item.speedBps
    }

    /**
     * The date uses the device's locale and default time zone.
     */
    fun stamp(ms: Long): String = SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(ms))

    /**
     * SAVE_PUBLIC is offered only for a completed private download.
     */
    fun actionsFor(status: DlStatus, privateDl: Boolean): List<Action> = when (status) {
        DlStatus.RUNNING, DlStatus.QUEUED -> listOf(Action.PAUSE, Action.CANCEL, Action.COPY_LINK)
        DlStatus.PAUSED -> listOf(Action.RESUME, Action.CANCEL, Action.COPY_LINK, Action.DELETE)
        DlStatus.FAILED, DlStatus.CANCELED -> listOf(Action.RETRY, Action.COPY_LINK, Action.DELETE)
        DlStatus.COMPLETED -> listOfNotNull(Action.OPEN, Action.OPEN_WITH, Action.SHARE, Action.RENAME,
            if (privateDl) Action.SAVE_PUBLIC else null, Action.COPY_LINK, Action.COPY_PATH, Action.DELETE)
    }
}
