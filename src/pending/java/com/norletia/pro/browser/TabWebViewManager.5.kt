package com.norletia.pro.browser

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewFeature
import com.norletia.pro.PlayPolicy
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.datasaver.DataSaverMode
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.media.PipQuiet
import com.norletia.pro.shield.FilterEngine
import java.util.Locale

// Excerpt: part 6 of the class TabWebViewManager. This section covers clean-script handling
// after firewall blocks, evicting and destroying tabs, trimming memory, media commands,
// playback sync and back-cache handling.
// Members used here that are declared in other parts:
//   private fun dropFullscreenOf(tabId: String)
//   private fun isIncognito(tabId: String): Boolean
//   fun snapshot(tabId: String)
//   fun scrollYOf(tabId: String): Int
//   private fun addStartScripts(entry: Entry): Boolean
//   companion object
//   class Entry
class TabWebViewManager(
    private val app: Application,
    internal val vm: BrowserViewModel,
) {

    internal val main = Handler(Looper.getMainLooper())

    /** Live tabs by id, in insertion order. */
    internal val entries = LinkedHashMap<String, Entry>()

    /** Most tabs kept live before the least recently used are evicted. */
    private val maxLive: Int

    fun touch(tabId: String) { entries[tabId]?.lastUsed = SystemClock.uptimeMillis() }

    private fun onFirewallPage(entry: Entry, url: String, title: String) {
        val origin = com.norletia.pro.browser.NavPolicy.siteOf(url)
        if (origin.isBlank()) return
        // True only the first time this origin is marked clean, so later block pages never trigger
        // another reload.
        val firstSignal = cleanSites.add(origin)
        // Drop the injected start scripts and mark the tab as running this site clean.
        if (entry.scripts.isNotEmpty()) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                entry.scripts.forEach { runCatching { it.remove() } }
            }
            // Cleared even when removal isn't supported, so the entry holds no stale script
            // handles and maybeRestoreScripts sees it as demoted.
            entry.scripts.clear()
            entry.cleanSite = origin
            entry.bgScriptAtStart = false
        }
        // add() is only reached for a firewall-block title, and it returns false once the origin
        // has been retried, so each origin gets at most one reload.
        val reloadAllowed =
            WebViewRecoveryPolicy.isFirewallBlockTitle(title) && cleanRetried.add(origin)
        if (firstSignal && reloadAllowed) {
            // One clean reload per site, only on the first firewall signal.
            Perf.log("firewall block on $origin → clean reload (no injected scripts)")
            main.postDelayed({ runCatching { entry.webView.reload() } }, 400)
        }
    }

    /** Restores the full start scripts once a tab running a site clean reaches a site not marked clean. */
    private fun maybeRestoreScripts(entry: Entry, url: String) {
        // Nothing to do unless the tab was demoted and its scripts haven't been rebuilt yet.
        if (entry.cleanSite.isEmpty() || entry.scripts.isNotEmpty()) return // not demoted / rebuilt
        val origin = com.norletia.pro.browser.NavPolicy.siteOf(url)
        if (origin.isBlank() || origin in cleanSites) return
        // Different site reached → full feature set.
        entry.cleanSite = ""
        // Records whether the start scripts were actually added.
        entry.bgScriptAtStart = addStartScripts(entry)
    }

    private fun isClean(url: String): Boolean {
        val origin = com.norletia.pro.browser.NavPolicy.siteOf(url)
        return !origin.isBlank() && origin in cleanSites
    }

    /** Sites whose firewall rejected the injected start scripts. */
    private val cleanSites = mutableSetOf<String>()

    /** Origins we already retried with a clean-script reload — at most once each. */
    private val cleanRetried = mutableSetOf<String>()

    /** Uptime of the last hygiene sweep; the sweep runs at most every 6h. */
    private var lastHygieneAt = 0L

    /** Last away state sent to each tab's page. */
    private val awayState = HashMap<String, Boolean>()

    /** Last renderer-priority waiver applied to each tab's WebView. */
    private val priorityWaived = HashMap<String, Boolean>()

    /** Evicts tabs above maxLive, sparing keep, the active tab and its popup opener. */
    private fun trimLru(keep: String) {
        if (entries.size <= maxLive) return
        val active = vm.state.value.activeTabId
        val opener = runCatching { vm.popupOpenerOf(active) }.getOrNull()
        LivePolicy.victims(
            entries.values.map { LivePolicy.Live(it.tabId, it.lastUsed, BackgroundMedia.isTabPlaying(it.tabId)) },
            setOf(keep, active, opener).filterNotNull().toSet(),
            maxLive,
        ).forEach { victim ->
            // Before teardown: snapshot it and hand its scroll position to the VM.
            snapshot(victim)
            // Runs before destroy because scrollYOf needs the live entry.
            vm.onTabEvicted(victim, scrollYOf(victim))
            destroy(victim)
        }
    }

    /** Tear down one tab's WebView + entry. */
    fun destroy(tabId: String) {
        // Unknown or already destroyed ids return here, so destroy is idempotent.
        val e = entries.remove(tabId) ?: return
        dropFullscreenOf(tabId)
        awayState.remove(tabId); priorityWaived.remove(tabId)
        runCatching { BackgroundMedia.onSourceGone(app, tabId) }
        // Invalidate any in-flight probe and detach the detector listener before teardown.
        e.probeGen++
        runCatching { e.detector.listener = null; e.detector.clear() }
        // Each teardown step has its own runCatching so one throw can't skip the steps after it.
        runCatching { (e.webView.parent as? ViewGroup)?.removeView(e.webView) }
        runCatching { e.webView.stopLoading() }
        runCatching {
            e.webView.webViewClient = SafeWebViewClient(); e.webView.webChromeClient = null
            e.webView.setDownloadListener(null)
        }
        // Null the touch and long-click listeners so neither can fire into a destroyed tab.
        runCatching { e.webView.setOnTouchListener(null); e.webView.setOnLongClickListener(null) }
        runCatching { e.webView.removeJavascriptInterface("NorletiaBridge") }
        runCatching { e.webView.destroy() }
        runCatching { vm.onWebViewSetChanged() }
    }

    /** Evicts the least recently used idle tabs beyond the level's keep count and, at
     *  cache-release levels, drops caches. */
    fun trimForMemory(level: Int) {
        // A null keep count means this level triggers no trimming.
        val keep = TrimPolicy.keepExtra(level, appInBackground) ?: return
        val active = vm.state.value.activeTabId
        // Playing tabs are never evicted.
        val playing = entries.values.filter { BackgroundMedia.isTabPlaying(it.tabId) }.map { it.tabId }.toSet()
        // Sorted most recent first, so drop(keep) leaves the keep most recently used idle tabs;
        // with 5 idle tabs and keep = 2, the 3 oldest are destroyed.
        val victims = entries.values.filter { it.tabId != active && it.tabId !in playing }
            .sortedByDescending { it.lastUsed }.drop(keep)
        victims.forEach { victim ->
            snapshot(victim.tabId) // before teardown
            runCatching { vm.onTabEvicted(victim.tabId, scrollYOf(victim.tabId)) }
            destroy(victim.tabId)
        }
        runCatching { entries[active]?.webView?.freeMemory() }
        if (TrimPolicy.releaseCaches(level)) runCatching { TabThumbs.trimMemory(level) }
        if (TrimPolicy.releaseCaches(level)) runCatching { TabStateStore.trimMemory() }
        // Cache-release pass: clear the active tab's cache unless it's playing, snapshot it and
        // clear the other tabs' detectors.
        if (TrimPolicy.releaseCaches(level)) {
            val archiveCache = playing.contains(active)
            if (!archiveCache) {
                // false leaves disk files in place and clears only the in-memory cache.
                runCatching { entries[active]?.webView?.clearCache(false) }
            }
            runCatching { snapshot(active) }
            entries.values.forEach { if (it.tabId != active) runCatching { it.detector.clear() } }
        }
        Perf.log("trimForMemory level=$level freed=${victims.size} live=${entries.size}")
    }

    /**
     * Iterates a copy because destroy removes from entries.
     */
    fun destroyAll() { entries.keys.toList().forEach { id -> destroy(id) } }

    private var appInBackground = false
    @Volatile
    private var floatingTab: String? = null // the tab shown in the PiP window

    fun setBackground(on: Boolean) {
        appInBackground = on
        // Hygiene sweep, at most every 6h: trim memory and free idle tabs' memory.
        runCatching {
            val now = SystemClock.uptimeMillis()
            // 6h is 21,600,000 ms; with lastHygieneAt starting at 0, the first sweep needs more
            // than 6h of uptime since boot.
            if (now - lastHygieneAt > 6 * 60 * 60 * 1000L) {
                lastHygieneAt = now
                trimForMemory(10) // TRIM_MEMORY_RUNNING_LOW
                entries.values.forEach { entry ->
                    if (entry.tabId != vm.state.value.activeTabId && !BackgroundMedia.isTabPlaying(entry.tabId)) {
                        runCatching { entry.webView.freeMemory() }
                    }
                }
                Perf.log("hygiene live=${entries.size}")
            }
        }
        val s = vm.state.value
        // Content counts as hidden while the home screen or Norletia results cover it.
        syncPlayback(s.activeTabId, s.let { it.showHome || it.showNorletiaResults })
    }

    /** Capture a thumbnail for the tab overview. */
    fun thumb(tabId: String) {
        // PipQuiet decides whether a capture is allowed while a tab floats in PiP.
        if (!PipQuiet.captureAllowed(floatingTab, tabId)) return
        runCatching { TabThumbs.capture(app, tabId, entries[tabId]?.webView, isIncognito(tabId)) }
    }

    /** True when v is the WebView of a tab that BackgroundMedia keeps alive. */
    fun keepsPlaying(v: View): Boolean =
        entries.values.any { it.webView === v && BackgroundMedia.keepsAlive(it.tabId) }

    /** Tells each page whose away state changed: a tab is away when the app is in the
     *  background, the content is hidden or the tab isn't active — except YouTube pages. */
    fun syncPlayback(activeId: String, hidden: Boolean) {
        entries.values.forEach { entry ->
            val away = if (appInBackground || hidden || entry.tabId != activeId) {
                // YouTube pages are never reported away; an unreadable URL is checked as "".
                !PlayPolicy.isYouTube(runCatching { entry.webView.url }.getOrNull() ?: "")
            } else {
                false
            }
            // Sends only on change; a tab without a stored state always gets its first value, and
            // destroy clears the state so a reused id starts fresh.
            if (awayState[entry.tabId] != away) {
                awayState[entry.tabId] = away
                runCatching {
                    entry.webView.evaluateJavascript(
                        "window.__avBgState&&window.__avBgState($away)", null,
                    )
                }
            }
        }
        refreshPriority()
    }

    /** Every tab except the floating one and those BackgroundMedia keeps alive waives its
     *  renderer priority while not visible. */
    fun refreshPriority() {
        entries.values.forEach { entry ->
            val waived = entry.tabId != floatingTab && !BackgroundMedia.keepsAlive(entry.tabId)
            if (priorityWaived[entry.tabId] != waived) {
                priorityWaived[entry.tabId] = waived
                // waived sets whether the IMPORTANT priority is dropped while the WebView isn't
                // visible.
                runCatching { entry.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, waived) }
            }
        }
    }

    fun pauseAll() { entries.values.forEach {
        if (it.tabId != floatingTab && !BackgroundMedia.keepsAlive(it.tabId)) runCatching { it.webView.onPause() }
    } }

    /** Forwards a media transport command to the tab's page. */
    fun mediaCommand(tabId: String, cmd: String) {
        val e = entries[tabId] ?: return
        // Only letters are kept so the name can't break out of the single-quoted script literal;
        // "play()" becomes "play".
        val name = cmd.filter { it.isLetter() }
        // Transport commands claim audio focus for this tab.
        if (name == "next" || name == "play" || name == "prev") AudioFocusHub.userIntent("tab:$tabId")
        // Resumes the WebView first, since pauseAll may have paused it.
        runCatching { e.webView.onResume() }
        // Transport commands count as the user gesture for playback.
        if (name == "next" || name == "play" || name == "prev") {
            runCatching { e.webView.settings.mediaPlaybackRequiresUserGesture = false }
        }
        runCatching { e.webView.evaluateJavascript("window.__avMedia&&window.__avMedia('$name')", null) }
    }

    /** Evaluate a script in a named tab's WebView. False when the tab's gone. */
    fun evalIn(tabId: String, js: String, cb: (String) -> Unit): Boolean =
        entries[tabId]?.webView?.let {
            // Success only means the call didn't throw; cb runs later with the result.
            runCatching { it.evaluateJavascript(js) { r -> cb(r) } }.isSuccess
        } ?: false

    /** Hosts whose back navigation never switches to the cache-first mode. */
    private val BACK_NO_CACHE_HOSTS: Set<String>

    /** Back navigation loads from cache first; the normal cache mode returns once no newer
     *  back press has come for a while. */
    fun beginBack(tabId: String, userPress: Boolean) {
        val entry = entries[tabId] ?: return
        // The bounce count resets only on a user press that wasn't preceded by a pending bounce.
        if (userPress && !entry.bouncePending) entry.backBounces = 0
        entry.bouncePending = false
        entry.backAt = SystemClock.uptimeMillis()
        val host = runCatching { FilterEngine.hostOf(entry.docUrl.lowercase(Locale.ROOT)) }.getOrDefault("")
        // Matches the host itself or any subdomain: "m.example.com" matches "example.com", while
        // "badexample.com" does not.
        if (BACK_NO_CACHE_HOSTS.any { host == it || host.endsWith(".$it") }) return
        entry.backCache = true
        runCatching { entry.webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK }
        main.postDelayed({
            // Each back press posts its own check, so only the one that finds no newer press
            // within 14s restores the mode. Presses at 0s and 5s: the first check runs at 15s,
            // sees 10s since backAt and skips; the second runs at 20s, sees 15s and ends it. The
            // 1s gap below the 15s delay absorbs posting jitter.
            if (entry.backCache && SystemClock.uptimeMillis() - entry.backAt >= 14000L) endBackCache(entry)
        }, 15000L)
    }

    private fun endBackCache(e: Entry) {
        e.backCache = false
        runCatching {
            // Extreme data saving keeps cache-first unless the page is a challenge.
            val mode = DataSaver.modeFor(FilterEngine.hostOf(e.docUrl.lowercase(Locale.ROOT)))
            e.webView.settings.cacheMode =
                if (mode == DataSaverMode.EXTREME && !e.challenge) WebSettings.LOAD_CACHE_ELSE_NETWORK
                else WebSettings.LOAD_DEFAULT
        }
    }
}
