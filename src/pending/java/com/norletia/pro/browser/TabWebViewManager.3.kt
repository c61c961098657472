package com.norletia.pro.browser

import android.app.Activity
import android.app.Application
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.norletia.pro.downloads.PageDownloads
import com.norletia.pro.media.BackgroundMedia
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class TabWebViewManager(private val app: Application, internal val vm: BrowserViewModel) {

    var activityBridge: WebHostActivityBridge? = null

    internal val main = Handler(Looper.getMainLooper())

    internal val entries = LinkedHashMap<String, Entry>()

    private val maxLive = 3

    fun tapUrlsOf(tabId: String): List<String> {
        val e = entries[tabId] ?: return emptyList()
        if (msSinceTap(e) > 5000L) return emptyList()
        return e.tapUrls
    }

    fun print(tabId: String): Boolean {
        val e = entries[tabId] ?: return false
        return try {
            activityBridge?.printWebView(e.webView, PageDownloads.printJobName(e.webView.title, e.webView.url)) == true
        } catch (_: Throwable) { false }
    }

    private fun msSinceTap(e: Entry): Long {
        // Zero means no tap yet and is treated as infinitely old.
        if (e.tapAt <= 0L) return Long.MAX_VALUE
        return android.os.SystemClock.uptimeMillis() - e.tapAt
    }

    private fun onTapReport(e: Entry, json: String) {
        try {
            val o = org.json.JSONObject(json)
            val now = android.os.SystemClock.uptimeMillis()
            // An overlay tap clears the URLs but still stamps the time, so tapUrlsOf returns
            // nothing for the next 5 s.
            if (o.optBoolean("ov")) { e.overlayTapAt = now; e.tapUrls = emptyList(); e.tapAt = now; return }
            val arr = o.optJSONArray("u")
            val urls = if (arr == null) emptyList()
            else (0 until minOf(arr.length(), 8)).map { arr.optString(it) }.filter { it.startsWith("http") }
            e.tapUrls = urls
            e.tapAt = now
        } catch (_: Throwable) {}
    }

    private fun msSinceTouch(e: Entry): Long {
        if (e.lastTouchAt <= 0L) return Long.MAX_VALUE
        return android.os.SystemClock.uptimeMillis() - e.lastTouchAt
    }

    private val ctxWrapper = MutableContextWrapper(app)

    fun attachActivity(activity: Activity) {
        // WebViews built on this wrapper follow the current activity without being recreated.
        try { ctxWrapper.baseContext = activity } catch (_: Throwable) {}
    }

    fun detachActivity(activity: Activity) {
        // Reverts only if this activity is still the base, so a newer activity attached first is
        // not overwritten.
        try { if (ctxWrapper.baseContext === activity) ctxWrapper.baseContext = app } catch (_: Throwable) {}
        for (e in entries.values) {
            // A view that still has a parent cannot be added to the next activity's layout.
            try { (e.webView.parent as? ViewGroup)?.removeView(e.webView) } catch (_: Throwable) {}
        }
    }

    fun has(tabId: String) = entries.containsKey(tabId)

    @Volatile var fullscreenTabId: String? = null
        private set

    fun exitFullscreen(): Boolean {
        // If the state cannot be read, the fullscreen owner is cleared.
        val showing = try { activityBridge?.isCustomViewShowing() == true } catch (_: Throwable) { fullscreenTabId = null; return false }
        if (!showing) { fullscreenTabId = null; return false }
        try {
            activityBridge?.hideCustomView()
        } catch (t: Throwable) {
            CrashLog.record(app, "exitFullscreen", t)
            try { activityBridge?.dropCustomView() } catch (_: Throwable) {}
        }
        fullscreenTabId = null
        return true
    }

    val isFullscreen: Boolean
        get() = try { activityBridge?.isCustomViewShowing() == true } catch (_: Throwable) { false }

    private fun dropFullscreenOf(tabId: String) {
        // Only the tab that owns fullscreen may tear it down.
        if (fullscreenTabId != tabId) return
        fullscreenTabId = null
        try { activityBridge?.dropCustomView() } catch (_: Throwable) {}
    }

    @Volatile private var floatingTab: String = ""
    @Volatile private var media3Hidden: String = ""

    private val transparentPoster: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    // Applies pending resume seeks; otherwise records the playback position of playing tabs.
    private val playPoll = object : Runnable {
        override fun run() {
            try {
                for (e in entries.values) {
                    val tabId = e.tabId
                    val pending = PlaybackResume.pending[tabId]
                    if (pending != null) {
                        // A pending seek takes priority over recording for that tab. The entry is
                        // removed only when the script answers "ok", so a failed seek is retried
                        // on the next poll.
                        e.webView.evaluateJavascript(PlaybackResume.seekJs(pending)) { r ->
                            if (decodeJsString(r) == "ok") PlaybackResume.pending.remove(tabId)
                        }
                        continue
                    }
                    if (BackgroundMedia.isTabPlaying(tabId)) {
                        e.webView.evaluateJavascript(
                            "(function(){var v=document.querySelector('video');return (v&&!v.paused&&v.currentTime>0)?Math.floor(v.currentTime):-1})()"
                        ) { res ->
                            val s = res?.trim()?.toIntOrNull() ?: -1
                            // The script returns -1 when there is no video, it is paused, or it
                            // has not started. Position 0 is skipped too, so only real progress is
                            // recorded.
                            if (s > 0) {
                                PlaybackResume.record(tabId, s, isIncognito(tabId))
                                val open = try {
                                    vm.state.value.tabs.map { t -> t.id }.toSet()
                                } catch (_: Throwable) { emptySet() }
                                // Saving runs off the main thread. It is given the current open
                                // tab ids, which the save receives alongside the recorded
                                // positions.
                                Thread { PlaybackResume.save(app, open) }.start()
                            }
                        }
                    }
                }
            } catch (_: Throwable) {}
            // Polls every 3 s while any resume seek is still pending so it lands soon after the
            // page loads, otherwise every 15 s. It reposts even after an exception, so the loop
            // never stops once started.
            main.postDelayed(this, if (PlaybackResume.pending.isEmpty()) 15000L else 3000L)
        }
    }

    private var playPollStarted = false
    private fun startPlayPoll() {
        if (playPollStarted) return
        playPollStarted = true
        main.postDelayed(playPoll, 3000L)
    }

    private val cleanSites = Collections.synchronizedSet(HashSet<String>())
    private val cleanRetried = Collections.synchronizedSet(HashSet<String>())
    private var lastHygieneAt = android.os.SystemClock.uptimeMillis()
    private val awayState = HashMap<String, Boolean>()
    private val priorityWaived = HashMap<String, Boolean>()
    private val BACK_NO_CACHE_HOSTS = setOf(
        "linkedin.com", "facebook.com", "instagram.com", "x.com",
        "twitter.com", "threads.net", "pinterest.com"
    )

    private val stallProg = ConcurrentHashMap<String, Int>()
    private val stallArmed = ConcurrentHashMap<String, Int>()
    private val stallRetried = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private fun isTor(tabId: String): Boolean = try {
        vm.state.value.tabs.firstOrNull { it.id == tabId }?.isTor == true
    } catch (_: Throwable) { false }

    private fun isIncognito(tabId: String): Boolean = try {
        vm.state.value.tabs.firstOrNull { it.id == tabId }?.isIncognito == true
    } catch (_: Throwable) { false }

    fun snapshot(tabId: String) {
        val e = entries[tabId] ?: return
        try {
            // An empty history is not saved, so any previously stored state for the tab is left in
            // place.
            if (e.webView.copyBackForwardList().size == 0) return
            val b = Bundle()
            val r = e.webView.saveState(b)
            // Incognito tabs are still stored, but with the persist flag off.
            if (r != null) TabStateStore.put(app, tabId, b, !isIncognito(tabId))
        } catch (_: Throwable) {}
    }

    fun restore(tabId: String): Boolean {
        // A live view already holds the state, so it counts as restored without touching storage.
        if (entries.containsKey(tabId)) return true
        val b = TabStateStore.get(app, tabId) ?: return false
        val view = obtain(tabId, vm.pendingScrollFor(tabId)) ?: return false
        return try {
            val list = view.restoreState(b)
            // An empty restored history counts as failure.
            if (list == null || list.size == 0) false else {
                vm.onNavState(tabId, view.canGoBack(), view.canGoForward())
                watchRestored(tabId, view)
                true
            }
        } catch (_: Throwable) { false }
    }

    init {
        try {
            com.norletia.pro.extensions.store.ExtRuntime.setHost(object : com.norletia.pro.extensions.store.ExtRuntime.Host {
                override fun tabs(): List<com.norletia.pro.extensions.store.ExtRuntime.TabInfo> {
                    val ui = vm.state.value
                    return ui.tabs.map { com.norletia.pro.extensions.store.ExtRuntime.TabInfo(it.id, it.url, it.title, it.id == ui.activeTabId, it.isIncognito, it.isTor) }
                }
                override fun evalInTab(tabId: String, js: String, cb: ((String?) -> Unit)?) {
                    // WebView calls must run on the main thread, so extension requests are posted
                    // there. The callback gets null when the tab has no live view or evaluation
                    // throws.
                    main.post { val wv = entries[tabId]?.webView
                        if (wv == null) { cb?.invoke(null); return@post }
                        try { wv.evaluateJavascript(js) { cb?.invoke(it) } } catch (_: Throwable) { cb?.invoke(null) } }
                }
                override fun openTab(url: String) { main.post { vm.openUrlInNewTab(url) } }
                override fun navigate(tabId: String, url: String) { main.post { entries[tabId]?.webView?.loadUrl(url) } }
                override fun reload(tabId: String) { main.post { entries[tabId]?.webView?.reload() } }
                override fun toast(msg: String) { vm.toast(msg) }
            })
            com.norletia.pro.extensions.store.ExtRuntime.init(app)
        } catch (_: Throwable) {}
    }

}
