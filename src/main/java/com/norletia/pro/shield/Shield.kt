package com.norletia.pro.shield

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.norletia.pro.PlayPolicy
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.media.MediaDetector
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.SafeMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shield orchestration: EasyList/EasyPrivacy and the bundled filter lists via [FilterEngine]/[FilterBundle],
 * site exemptions, per-page statistics and scheduled list updates.
 */
object Shield {

    const val EASYLIST_URL = "https://easylist.to/easylist/easylist.txt"
    const val EASYPRIVACY_URL = "https://easylist.to/easylist/easyprivacy.txt"
    const val ATTRIBUTION =
        "Filter lists (3.3.7, bundled): EasyList & EasyPrivacy (easylist.to, © The EasyList authors, " +
            "GPLv3 / CC BY-SA 3.0); uBlock Origin filters, badware, privacy, quick fixes, unbreak, resource " +
            "abuse and annoyances (© Raymond Hill and contributors, GPLv3); AdGuard Mobile Ads (© AdGuard, " +
            "GPLv3); NoCoin (© hoshsadiq, MIT). Blocking is best-effort; no blocker catches 100 %."

    @Volatile private var engine: FilterEngine? = null
    /** Status of the filter lists, for display in the Shield panel. */
    @Volatile var listsInfo: String = "Filter lists not downloaded yet — using the built-in ad/tracker list."
        private set

    fun dir(ctx: Context): File = File(ctx.filesDir, "shield").apply { mkdirs() }

    fun loadCached(ctx: Context) {
        // HarmGuard loads first, independently of the ad/tracker cache below, so a missing or
        // corrupt ad-list cache cannot stop it from loading.
        runCatching { HarmGuard.load(ctx) }
        // Prefer the unified on-device FilterBundle. A missing or corrupt bundle falls through to
        // the compatibility EasyList cache.
        runCatching {
            FilterBundle.load(ctx)
            // runCatching is inline, so this return leaves loadCached entirely and the EasyList
            // cache below is never parsed while the bundle is ready.
            if (FilterBundle.ready) { listsInfo = FilterBundle.info; return }
        }
        runCatching {
            val f = dir(ctx)
            val list = File(f, "easylist.txt"); val priv = File(f, "easyprivacy.txt")
            // This return also exits loadCached, so with neither file present any engine already
            // loaded is kept and listsInfo is unchanged.
            if (!list.exists() && !priv.exists()) return
            val t0 = System.currentTimeMillis()
            val e = FilterEngine()
            if (list.exists()) e.load(list.inputStream().reader(Charsets.UTF_8), FilterEngine.Category.AD)
            if (priv.exists()) e.load(priv.inputStream().reader(Charsets.UTF_8), FilterEngine.Category.TRACKER)
            // The engine is published only after both files are parsed, so readers see either the
            // previous engine or the complete new one.
            engine = e
            Perf.log("Shield lists parsed: ${e.ruleCount} rules (${e.untokenizedCount} untokenized) in " +
                "${System.currentTimeMillis() - t0} ms" + if (Perf.isMain()) " — MAIN THREAD (bug)" else "")
            // lastModified() is 0 for a missing file, so with only one file present its own time
            // is shown.
            val newest = maxOf(list.lastModified(), priv.lastModified())
            listsInfo = "EasyList + EasyPrivacy: ${e.ruleCount} network rules active (updated " +
                SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(newest)) + ")."
        }
    }

    /** Download both lists and re-parse them when at least one of them was replaced. */
    fun download(ctx: Context): Boolean {
        var ok = false
        listOf(EASYLIST_URL to "easylist.txt", EASYPRIVACY_URL to "easyprivacy.txt").forEach { (url, name) ->
            runCatching {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 60_000
                    setRequestProperty("User-Agent", "NorletiaPro/3.2 (Shield list updater)")
                }
                try { if (c.responseCode == 200) {
                    val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // Only a body with the Adblock header and over 10,000 characters is accepted.
                    // Error pages and truncated bodies are dropped, and the cached file stays in
                    // place.
                    if (text.startsWith("[Adblock") && text.length > 10_000) {
                        // The list is written to a temporary file and renamed over the cache, so a
                        // half-written file never takes the place of the cached list.
                        val tmp = File(dir(ctx), "$name.tmp"); tmp.writeText(text)
                        tmp.renameTo(File(dir(ctx), name)); ok = true
                    }
                }
                } finally { c.disconnect() }
            }
        }
        // The lists are re-parsed only when at least one file was replaced.
        if (ok) loadCached(ctx)
        return ok
    }

    /** Schedule a weekly list update. */
    fun schedule(ctx: Context) {
        runCatching {
            // KEEP leaves an already enqueued "shield_lists" job and its timing untouched, so
            // calling this on every start does not reset the weekly period.
            val req = PeriodicWorkRequest.Builder(ShieldUpdateWorker::class.java, 7, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("shield_lists",
                ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    // ---- Matching (called for every intercepted request) ----

    private fun hostOf(u: String): String = try {
        (URI(u).host ?: "").lowercase()
    } catch (_: Throwable) { "" }

    /**
     * The leading dot makes "notgithub.com" fail to match "github.com", while "api.github.com"
     * matches.
     */
    private fun under(h: String, d: String): Boolean = h == d || h.endsWith(".$d")

    // Owner host -> its own asset CDN domains. Deliberately narrow so a company's ad or analytics
    // subdomains are never excused.
    private val OWN_CDNS: Map<String, List<String>> = mapOf(
        "github.com" to listOf("githubassets.com", "githubusercontent.com", "github.io"),
        "gitlab.com" to listOf("gitlab-static.net")
    )

    /**
     * Example: a page on gist.github.com loading avatars.githubusercontent.com is exempt. A host
     * that cannot be parsed is never exempt.
     */
    fun ownAsset(req: String, page: String): Boolean {
        val p = hostOf(page); val r = hostOf(req)
        if (p.isEmpty() || r.isEmpty()) return false
        for ((owner, cdns) in OWN_CDNS) {
            if (under(p, owner) && cdns.any { under(r, it) }) return true
        }
        return false
    }

    /** Block verdict for a request: null when it is allowed, otherwise the category it is blocked as.
     * Own-CDN asset pairs from [OWN_CDNS] are exempt. */
    fun classify(requestUrl: String, pageUrl: String): FilterEngine.Category? {
        // Exemptions run before every block rule, so an exempt pair is never blocked, even by the
        // YouTube rule or the built-in floor.
        if (ownAsset(requestUrl, pageUrl)) return null
        if (PlayPolicy.shieldExempt(requestUrl, pageUrl)) return null
        if (YouTubeAds.isAdRequest(requestUrl)) return FilterEngine.Category.AD
        // Built-in ad/tracker floor, applied even when the downloaded lists are unavailable; the
        // tracker hints decide whether a hit counts as a tracker or an ad.
        if (SafeMode.isAdOrTracker(requestUrl)) {
            val lower = requestUrl.lowercase()
            return if (TRACKER_HINTS.any { lower.contains(it) }) FilterEngine.Category.TRACKER
            else FilterEngine.Category.AD
        }
        // This runs after the built-in floor, so a floor hit is blocked even when it is a
        // protected resource.
        if (SafeMode.isProtectedResource(requestUrl)) return null
        // The unified bundle takes precedence; without it the parsed EasyList engine is required.
        val eng = if (FilterBundle.ready) null else (engine ?: return null)
        // Media files are only matched against the lists when they look like ads.
        if (MediaDetector.isMediaFileUrl(requestUrl) && !MediaDetector.looksLikeAd(requestUrl)) return null
        // A null eng here means the bundle is ready.
        eng ?: return FilterBundle.classify(requestUrl, pageUrl)
        val v = eng.match(requestUrl, pageUrl)
        return if (v.blocked) v.category else null
    }

    private val stats = ConcurrentHashMap<String, PageStats>()
    private val _active = MutableStateFlow(PageStats())
    val activeStats: StateFlow<PageStats> = _active.asStateFlow()
    @Volatile private var focusedTab: String = ""

    /**
     * A new main-frame load resets the tab's counters.
     */
    fun onMainFrame(tabId: String, url: String) {
        stats[tabId] = PageStats(url); publish(tabId)
    }

    /** Outcome of every intercepted request: [blocked] non-null when it was blocked. */
    fun onRequest(tabId: String, requestUrl: String, pageUrl: String, blocked: FilterEngine.Category?) {
        // Both hosts are lowercased so that base-domain comparison ignores case.
        val h = FilterEngine.hostOf(requestUrl.lowercase())
        val tHost = FilterEngine.hostOf(pageUrl.lowercase())
        // Host sets are capped at 200 entries to keep memory bounded.
        val thirdParty = h.isNotEmpty() && tHost.isNotEmpty() && FilterEngine.baseDomain(h) != FilterEngine.baseDomain(tHost)
        // compute is atomic per key, so concurrent requests on one tab do not lose increments.
        stats.compute(tabId) { _, s ->
            val c = s ?: PageStats(pageUrl)
            c.copy(requests = c.requests + 1,
                ads = c.ads + if (blocked == FilterEngine.Category.AD) 1 else 0,
                trackers = c.trackers + if (blocked == FilterEngine.Category.TRACKER) 1 else 0,
                thirdPartyRequests = c.thirdPartyRequests + if (thirdParty) 1 else 0,
                thirdPartyHosts = if (thirdParty && c.thirdPartyHosts.size < 200) c.thirdPartyHosts + h else c.thirdPartyHosts,
                trackerHosts = if (blocked == FilterEngine.Category.TRACKER && c.trackerHosts.size < 200) c.trackerHosts + h else c.trackerHosts,
                blockedResources = c.blockedResources + if (blocked == null) 0 else 1)
        }
        // Throttled: this runs on every intercepted request.
        publishThrottled(tabId)
    }

    fun onPopupBlocked(tabId: String) {
        // A blocked popup also counts toward blockedResources.
        stats.compute(tabId) { _, s -> val c = s ?: PageStats(); c.copy(popups = c.popups + 1, blockedResources = c.blockedResources + 1) }
        publish(tabId)
    }

    fun onDataSaverBlocked(tabId: String) {
        stats.compute(tabId) { _, s -> val c = s ?: PageStats(); c.copy(blockedResources = c.blockedResources + 1, dataSaverBlocked = c.dataSaverBlocked + 1) }
        publishThrottled(tabId)
    }

    fun focusTab(tabId: String) { focusedTab = tabId; publish(tabId) }
    fun statsFor(tabId: String): PageStats = stats[tabId] ?: PageStats()
    val listsReady: Boolean get() = engine != null || FilterBundle.ready

    // Coalesce high-frequency stat publishes to ~2/s for the focused tab.
    private val flushPending = AtomicBoolean(false)
    private val flusher by lazy {
        // The thread is a daemon, so it does not keep the process alive.
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "norletia-shield-stats").apply { isDaemon = true } }
    }
    private fun publishThrottled(tabId: String) {
        // Tabs without focus only accumulate. Their stats are published when focusTab is called.
        if (tabId != focusedTab) return
        // Only one flush can be pending at a time.
        if (!flushPending.compareAndSet(false, true)) return // a flush is already scheduled
        runCatching {
            // The flag is cleared before publishing, so updates that arrive during a publish
            // schedule another flush. The tab that has focus when the flush fires is the one
            // published. 500 ms gives about two publishes per second.
            flusher.schedule({ flushPending.set(false); publish(focusedTab) }, 500, TimeUnit.MILLISECONDS)
        }.onFailure { flushPending.set(false) }
    }

    private fun publish(tabId: String) {
        // A tab with no entry publishes empty stats.
        if (tabId == focusedTab) _active.value = stats[tabId] ?: PageStats()
    }

    // URL fragments that mark a built-in floor hit as a tracker rather than an ad.
    private val TRACKER_HINTS = listOf(
        "analytics","tracker","tracking","pixel","telemetry","metrics","beacon","collect","stats.",
        "hotjar","segment.","mixpanel","clarity.ms","facebook.com/tr","scorecardresearch","quantserve",
        "chartbeat","newrelic","gtag","googletagmanager"
    )
}
