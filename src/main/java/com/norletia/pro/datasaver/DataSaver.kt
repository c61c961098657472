package com.norletia.pro.datasaver

import android.content.Context
import android.net.TrafficStats
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.shield.FilterEngine
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live Data Saver: blocks heavy in-page content (Smart: 3rd-party images;
 * Extreme: all images + fonts + media) at the request edge, and reports the
 * MEASURED saved bytes (Content-Length of each blocked file, probed in the
 * background). Usage comes from the OS traffic counter (TrafficStats).
 * On-device only — no proxy, no server.
 */
object DataSaver {
    private const val MAX_PROBES_PER_PAGE = 12

    /** Published to the UI. [percent] = saved / (saved + used). */
    data class Snapshot(
        val mode: DataSaverMode = DataSaverMode.OFF,
        val exempt: Set<String> = emptySet(),
        val savedBytes: Long = 0L,
        val usedBytes: Long = 0L,
        val measured: Int = 0,
        val unmeasured: Int = 0,
        val percent: Double = 0.0,
    )

    /** How the savings are measured. */
    const val METHOD =
        "How this is measured: when Data Saver blocks an image, font or media file, the app sends one tiny HEAD request to read its real size (Content-Length) and adds that to \"Data saved\" (up to 12 probes per page; files that report no size are counted but add 0 MB). \"Used\" is the data this app actually received today (Android TrafficStats for the app). Estimated saved % = saved ÷ (saved + used). Ads/trackers blocked by Shield are not probed (privacy) and are not included. Everything runs on this phone; no proxy server is used."

    @Volatile var mode: DataSaverMode = DataSaverMode.OFF
        private set
    @Volatile var exempt: Set<String> = emptySet()

    private var appCtx: Context? = null
    private var ledger = DataSaverLedger(today())
    private val _snap = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = _snap.asStateFlow()

    // Low-priority daemon pool for HEAD probes; drops the tail when a page
    // blocks many distinct files, so it can never spawn unbounded threads.
    private val probes = ThreadPoolExecutor(
        1, 2, 30L, TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(12),
        { r -> Thread(r, "norletia-datasaver").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } },
        ThreadPoolExecutor.DiscardPolicy(),
    )
    private val saveScheduled = AtomicBoolean(false)
    /**
     * Lazy, so the thread is created only on first use.
     */
    private val saver: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "norletia-datasaver-save").apply { isDaemon = true }
        }
    }
    private fun saveSoon() {
        // Coalesces bursts into one write 3 s later. The flag is cleared before save() runs, so a
        // change made during the save schedules another one. If scheduling fails, the flag is
        // reset so later saves are not blocked forever.
        if (!saveScheduled.compareAndSet(false, true)) return
        runCatching {
            saver.schedule({ saveScheduled.set(false); save(); publish() }, 3, TimeUnit.SECONDS)
        }.onFailure { saveScheduled.set(false) }
    }
    private val probesThisPage = AtomicInteger(0)

    /**
     * Locale.US keeps the date key in ASCII digits, so day comparisons stay stable across device
     * locales.
     */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // ---------- lifecycle / persistence ----------

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        val p = ctx.getSharedPreferences("norletia_datasaver", Context.MODE_PRIVATE)
        // A missing or unrecognised stored name makes valueOf throw, which falls back to OFF.
        mode = runCatching { DataSaverMode.valueOf(p.getString("mode", "OFF")!!) }.getOrDefault(DataSaverMode.OFF)
        exempt = p.getStringSet("exempt", null)?.toSet() ?: emptySet()
        ledger = DataSaverLedger.fromStore(p.getString("ledger", null), today())
        refreshUsage()
    }

    private fun save() {
        val ctx = appCtx ?: return
        // The ledger is serialised under the lock. The preferences write happens outside it.
        val snapshotLedger = synchronized(this) { ledger.toStore() }
        ctx.getSharedPreferences("norletia_datasaver", Context.MODE_PRIVATE).edit()
            .putString("mode", mode.name)
            .putStringSet("exempt", exempt)
            .putString("ledger", snapshotLedger)
            .apply()
    }

    fun changeMode(m: DataSaverMode) { mode = m; save(); publish() }

    /** Loads the saved mode if nothing has yet; true while saving is on for the browser. */
    fun applyToBrowser(ctx: Context): Boolean {
        if (appCtx == null) init(ctx)
        return mode != DataSaverMode.OFF
    }

    fun setExempt(host: String, isExempt: Boolean) {
        val h = host.lowercase().removePrefix("www.")
        if (h.isBlank()) return
        exempt = if (isExempt) exempt + h else exempt - h
        save(); publish()
    }

    /** Effective mode for a top-level host, honouring per-site exemptions. */
    fun modeFor(pageHost: String): DataSaverMode {
        val p = pageHost.lowercase().removePrefix("www.")
        // The dot-prefixed suffix makes "example.com" cover "m.example.com" but not
        // "notexample.com". An empty host is never exempt.
        if (p.isNotEmpty() && exempt.any { p == it || p.endsWith(".$it") }) return DataSaverMode.OFF
        return mode
    }

    // ---------- classification / scope ----------

    private val IMG_RE = Regex("\\.(png|jpe?g|gif|webp|avif|bmp|svg|ico)$")
    private val MEDIA_RE = Regex("\\.(mp4|webm|m4v|mov|mkv|mp3|m4a|aac|ogg|opus|wav|flac|ts|m4s)$")
    private val FONT_RE = Regex("\\.(woff2?|ttf|otf|eot)$")

    fun classify(url: String, accept: String?): ResType {
        // The query and fragment are dropped so the $-anchored patterns see the real extension,
        // e.g. "a/b.PNG?w=100" becomes "a/b.png".
        val u = url.lowercase().substringBefore('?').substringBefore('#')
        return when {
            // Order matters. The image test runs first, and an Accept header starting with
            // "image/" marks an image even without an extension.
            IMG_RE.containsMatchIn(u) || (accept?.startsWith("image/") == true) -> ResType.IMAGE
            MEDIA_RE.containsMatchIn(u) -> ResType.MEDIA
            FONT_RE.containsMatchIn(u) -> ResType.FONT
            else -> ResType.OTHER
        }
    }

    // Same-organization groups: an image on any sibling domain still belongs to the
    // site (google → gstatic/ggpht/ytimg, etc.) and must NOT be stripped by Smart mode.
    // Entries ending in "." match a prefix ("amazon." covers every amazon.<tld>).
    private val SAME_ORG: List<Set<String>> = listOf(
        setOf("google", "gstatic.com", "googleusercontent.com", "ggpht.com", "googleapis.com",
            "ytimg.com", "youtube.com", "googlevideo.com"),
        setOf("bing.com", "bing.net", "msn.com", "live.com", "microsoft.com"),
        setOf("yahoo.com", "yimg.com", "yahooapis.com"),
        setOf("duckduckgo.com"),
        setOf("facebook.com", "fbcdn.net", "instagram.com", "cdninstagram.com", "whatsapp.net"),
        setOf("amazon.", "media-amazon.com", "ssl-images-amazon.com", "images-amazon.com"),
        setOf("twitter.com", "x.com", "twimg.com"),
        setOf("flipkart.com", "flixcart.com"),
        setOf("wikipedia.org", "wikimedia.org"),
        setOf("reddit.com", "redd.it", "redditstatic.com", "redditmedia.com"),
    )

    private fun orgOf(host: String): Int {
        val h = host.lowercase()
        SAME_ORG.forEachIndexed { i, set ->
            if (set.any { suffix ->
                    if (suffix.endsWith(".")) h.startsWith(suffix) || h.contains(".$suffix")
                    else if (!suffix.contains('.')) h.split('.').contains(suffix)
                    else h == suffix || h.endsWith(".$suffix")
                }) return i
        }
        return -1
    }

    fun sameOrg(pageHost: String, reqHost: String): Boolean {
        // -1 means no group, so two unlisted hosts are never treated as the same org.
        val a = orgOf(pageHost); return a >= 0 && a == orgOf(reqHost)
    }

    /** True on a search-results page, whose images are never blocked. */
    fun isSearchResults(pageUrl: String): Boolean {
        val u = pageUrl.lowercase()
        val host = u.substringAfter("://").substringBefore('/').substringBefore(':')
        val path = "/" + u.substringAfter("://").substringAfter('/', "")
        return when {
            (host.startsWith("google.") || host.contains(".google.")) &&
                (path.startsWith("/search") || path.startsWith("/imgres")) -> true
            host.endsWith("bing.com") && (path.startsWith("/search") || path.startsWith("/images")) -> true
            host.endsWith("duckduckgo.com") -> true
            host.contains("search.yahoo.") -> true
            host.endsWith("search.brave.com") -> true
            (host.endsWith("yandex.com") || host.endsWith("yandex.ru")) && path.startsWith("/search") -> true
            host.endsWith("ecosia.org") -> true
            host.endsWith("startpage.com") -> true
            else -> false
        }
    }

    /** True if Data Saver should block this request: the type is in scope for the
     *  given mode (and not a search-results page) and it's third-party (Smart). */
    fun shouldBlockRequest(m: DataSaverMode, type: ResType, pageUrl: String, pageHost: String, reqHost: String): Boolean {
        if (m == DataSaverMode.OFF) return false
        // Search-result images are exempt in every mode, including Extreme.
        if (type == ResType.IMAGE && isSearchResults(pageUrl)) return false
        // If either host is empty, the request is not third-party, so Smart lets it through.
        val thirdParty = reqHost.isNotEmpty() && pageHost.isNotEmpty() &&
            FilterEngine.baseDomain(reqHost) != FilterEngine.baseDomain(pageHost) &&
            !sameOrg(pageHost, reqHost)
        return shouldBlock(m, type, thirdParty)
    }

    fun shouldBlock(m: DataSaverMode, type: ResType, thirdParty: Boolean): Boolean = when (m) {
        DataSaverMode.OFF -> false
        DataSaverMode.SMART -> type == ResType.IMAGE && thirdParty
        DataSaverMode.EXTREME -> type == ResType.IMAGE || type == ResType.FONT || type == ResType.MEDIA
    }

    // ---------- measurement ----------

    fun onNewPage() { probesThisPage.set(0) }

    /** Record a blocked file: probe its size in the background, capped per page. */
    fun onBlocked(url: String, headers: Map<String, String>?) {
        // The counter is reset only by onNewPage(). For example, the 13th blocked file on a page
        // is recorded as unmeasured with no network request.
        val n = probesThisPage.incrementAndGet()
        if (n > MAX_PROBES_PER_PAGE) {
            synchronized(this) { ledger.rollIfNewDay(today()); ledger.recordBlocked(null) }  // unmeasured; no per-click save
            saveSoon()
            return
        }
        // With DiscardPolicy and a queue of 12 behind at most 2 threads, a task that does not fit
        // is dropped silently. Such a file is not counted at all.
        probes.execute {
            var length: Long? = null
            var c: HttpURLConnection? = null
            try {
                c = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"; connectTimeout = 5_000; readTimeout = 5_000
                    instanceFollowRedirects = true
                    headers?.get("Referer")?.let { setRequestProperty("Referer", it) }
                    headers?.get("User-Agent")?.let { setRequestProperty("User-Agent", it) }
                }
                // Only a 2xx reply is measured. A missing or non-numeric Content-Length, or any
                // exception, leaves length null, and the file counts as unmeasured.
                if (c.responseCode in 200..299) length = c.getHeaderField("Content-Length")?.toLongOrNull()
            } catch (_: Throwable) { /* unknown size */ } finally {
                c?.disconnect()
            }
            // The day is rolled before recording, so a probe that finishes after midnight adds to
            // the new day's ledger.
            synchronized(this) { ledger.rollIfNewDay(today()); ledger.recordBlocked(length) }
            saveSoon()
        }
    }

    /** Recompute usage from TrafficStats. Safe to call from any thread. */
    fun refreshUsage() {
        // Never do TrafficStats/disk I/O on the main thread: hop to the background executor.
        if (Perf.isMain()) { runCatching { saver.execute { refreshUsage() } }; return }
        runCatching {
            val rx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
            synchronized(this) {
                ledger.rollIfNewDay(today())
                // UNSUPPORTED (-1) is skipped so the ledger is never fed a bogus counter.
                if (rx != TrafficStats.UNSUPPORTED.toLong()) ledger.onRxCounter(rx)
            }
            save()
        }
        publish()
    }

    private fun publish() {
        _snap.value = synchronized(this) {
            val s = ledger
            Snapshot(mode, exempt, s.savedBytes, s.usedBytes, s.measuredBlocked, s.unmeasuredBlocked, s.percent)
        }
    }

    // ---------- per-page content tweaks ----------

    /** JS injected into every page when saving is on: native lazy-loading for
     *  off-screen images and media preload=none, plus in Extreme, reduced motion. */
    fun pageScript(m: DataSaverMode): String? {
        if (m == DataSaverMode.OFF) return null
        val extreme = if (m == DataSaverMode.EXTREME)
            "var s=document.createElement('style');s.textContent='*,*::before,*::after{animation:none!important;transition:none!important}';(document.head||document.documentElement).appendChild(s);"
        else ""
        // The whole script is wrapped in try so a failure never breaks the page. Images that
        // already have a loading attribute keep it.
        return """(function(){try{
document.querySelectorAll('img:not([loading])').forEach(function(i){i.loading='lazy';});
document.querySelectorAll('video,audio').forEach(function(v){try{v.preload='none';if(v.autoplay){v.autoplay=false;v.pause();}}catch(e){}});
$extreme
}catch(e){}})();"""
    }
}
