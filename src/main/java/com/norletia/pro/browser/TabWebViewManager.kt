/*
 * Creates, wires and retires the WebViews behind browser tabs, and routes their callbacks into
 * BrowserViewModel. obtain builds one WebView per tab id, applying Tor or incognito isolation,
 * settings, clients, script bridges and document-start scripts, then stores an Entry in the
 * insertion-ordered entries map. trimLru, trimForMemory and destroy keep that map bounded.
 * TabClient and TabChromeClient drive each page: navigation policy in shouldOverrideUrlLoading,
 * per-request blocking and proxying in shouldInterceptRequest, error retries, popups, fullscreen
 * and permissions. Floating (PiP) and background playback are steered by JavaScript from the
 * companion object, and delayed work checks an Entry's probeGen and view identity before acting.
 */
package com.norletia.pro.browser

import androidx.webkit.WebViewCompat
import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.ScriptHandler
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewFeature
import com.norletia.pro.PlayPolicy
import com.norletia.pro.R
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.datasaver.DataSaverMode
import com.norletia.pro.datasaver.ResType
import com.norletia.pro.diagnostics.CrashReporter
import com.norletia.pro.diagnostics.NavTiming
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.downloads.CapturedHeaders
import com.norletia.pro.downloads.DownloadAnyway
import com.norletia.pro.downloads.PageDownloads
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.extensions.store.Dnr
import com.norletia.pro.extensions.store.ExtRuntime
import com.norletia.pro.extensions.store.ExtStore
import com.norletia.pro.holo.HoloViewer
import com.norletia.pro.keyboard.NxtKb
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.music.WebMusicPro
import com.norletia.pro.media.FullscreenZoom
import com.norletia.pro.media.MediaDetector
import com.norletia.pro.media.PipDiag
import com.norletia.pro.media.PipHandoff
import com.norletia.pro.media.PipPolicy
import com.norletia.pro.media.PipQuiet
import com.norletia.pro.media.VideoFab
import com.norletia.pro.media.WebVideoGestures
import com.norletia.pro.net.ProxyGuard
import com.norletia.pro.net.SecureDns
import com.norletia.pro.ott.OttHub
import com.norletia.pro.privacy.FamilyDns
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.HidePresence
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.shield.ClickShield
import com.norletia.pro.shield.FilterEngine
import com.norletia.pro.shield.Scriptlets
import com.norletia.pro.shield.Shield
import com.norletia.pro.tor.Tor
import com.norletia.pro.translate.PageTranslator
import com.norletia.pro.ui.components.PageRotate
import com.norletia.pro.vpn.VpnManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

// JavaScript snippets injected into tab pages: background colour sampling, blank-page detection,
// night mode and picture-in-picture handling.
/**
 * Owns every WebView the browser creates, including popup tabs spawned by window.open.
 * Handles favicons, file choosers, fullscreen video and popups for each tab.
 */
/**
 * Manages the WebViews of the open tabs.
 */
class TabWebViewManager(private val app: Application, internal val vm: BrowserViewModel) {

    /**
     * Every tab WebView is constructed against this wrapper rather than against an activity.
     * attachActivity points its base at the current activity, and detachActivity points it back at
     * the Application. Live WebViews can therefore outlast an activity without keeping it
     * reachable through their context.
     */
    private val ctxWrapper = MutableContextWrapper(app)
    /**
     * Last away flag sent to each tab's page by syncPlayback, so the page is only called when the
     * flag changes. A tab with no key always counts as changed, so the first sync reaches every
     * new page. destroy drops the key together with the tab.
     */
    private val awayState = HashMap<String, Boolean>()
    // Platform wiring installed by the host activity; the manager stays agnostic to the
    // concrete activity class.
    var activityBridge: WebHostActivityBridge? = null
    /**
     * Written only by setBackground. While it is true, syncPlayback treats every tab as away, and
     * trimForMemory passes it to TrimPolicy.keepExtra when deciding how many idle tabs may stay.
     */
    private var appInBackground = false
    /** Page shown by the floating tab; a PLAY page gets play resent after the isolation is re-applied. */
    @Volatile
    private var floatingPage: PipHandoff.Page? = null
    // Id of the tab currently showing a fullscreen custom view, or null.
    @Volatile var fullscreenTabId: String? = null
        internal set
    /**
     * Guards startPlayPoll so playPoll is posted only once. After that the runnable reposts itself
     * for as long as the process lives.
     */
    private var playPollStarted = false
    /** Set once [installServiceWorkerFilter] has run; it is installed lazily from [obtain]. */
    @Volatile
    private var swInstalled = false
    /**
     * Main-looper handler. Script callbacks, worker threads and ExtRuntime host calls hop onto it
     * before they touch views or entries, because entries is a plain LinkedHashMap with no
     * locking.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Live tabs by id, in insertion order. LinkedHashMap keeps a predictable iteration order,
     * which a plain HashMap does not. Lookups here confirm that a WebView still belongs to its tab.
     */
    internal val entries = LinkedHashMap<String, Entry>()
    /** Most tabs kept live before the least recently used are evicted. */
    private val maxLive = 3
    /** Sites whose firewall rejected the injected start scripts. */
    private val cleanSites = Collections.synchronizedSet(HashSet<String>())
    /** Origins we already retried with a clean-script reload — at most once each. */
    private val cleanRetried = Collections.synchronizedSet(HashSet<String>())
    /** Uptime of the last hygiene sweep; the sweep runs at most every 6h. */
    private var lastHygieneAt = android.os.SystemClock.uptimeMillis()
    /**
     * Last waived flag passed to setRendererPriorityPolicy for each tab, so refreshPriority calls
     * into a WebView only when the flag actually changes. pipVideo, pipPausePage and pipResumePage
     * write or remove entries themselves to keep this cache in step with the calls they make
     * directly.
     */
    private val priorityWaived = HashMap<String, Boolean>()
    /** Hosts whose back navigation never switches to the cache-first mode. */
    private val BACK_NO_CACHE_HOSTS = setOf(
        "linkedin.com", "facebook.com", "instagram.com", "x.com",
        "twitter.com", "threads.net", "pinterest.com"
    )
    /**
     * Id of the tab whose page is isolated for the floating player, or "" when none floats.
     * pipVideo sets it and endFloating clears it. The keep-alive hook, refreshPriority, pauseAll,
     * thumb and pipReapply all read it.
     */
    @Volatile var floatingTab: String = ""
        private set
    /** Tab whose WebView is hidden for media3, or "" when none is hidden. */
    @Volatile var media3Hidden: String = ""
        /**
         * Written only by pipHideForMedia3, which also flips the visibility of the WebViews
         * involved.
         */
        private set
    /**
     * Latest progress seen by stallWatch for each tab. The 25-second stall timer reads it to learn
     * whether the load moved on; a missing value counts as 100, which never triggers a reload.
     */
    private val stallProg = ConcurrentHashMap<String, Int>()
    /**
     * The probeGen for which a stall timer was already posted, per tab. Repeated low-progress
     * callbacks during one page load therefore arm a single timer.
     */
    private val stallArmed = ConcurrentHashMap<String, Int>()
    /**
     * URLs that stallWatch has already reloaded. Nothing in this class removes them, so each URL
     * gets at most one stall or empty-body reload while this manager lives.
     */
    private val stallRetried = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * One poster bitmap shared by every tab, created on the first getDefaultVideoPoster call and
     * reused afterwards.
     */
    private val transparentPoster: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    /** An empty 204-style answer for a blocked request, so the page sees nothing from it. */
    private fun emptyBlockedResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 204, "No Content", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    /** A 1x1 transparent GIF in place of a blocked image, so the layout keeps its shape. */
    private fun transparentImageResponse(): WebResourceResponse =
        WebResourceResponse("image/gif", null, ByteArrayInputStream(TRANSPARENT_GIF))

    /** Keeps a hidden tab's page running while it floats in PiP or plays background media. */
    private inner class ObtainWvKeepAlive(private val tabId: String) : () -> Boolean {
        // Evaluated on every call rather than captured once. A tab that starts or stops floating,
        // or starts or stops background playback, changes the answer at once. A BackgroundMedia
        // failure counts as not kept alive.
        override fun invoke(): Boolean =
            tabId == floatingTab || runCatching { BackgroundMedia.keepsAlive(tabId) }.getOrDefault(false)
    }

    /** The settings every tab WebView starts with; [desktop] asks for the desktop site. */
    private fun applySafeSettings(wv: WebView, desktop: Boolean) {
        // Baseline settings for each new tab WebView. obtain applies Tor, incognito and
        // user-preference settings after this call, so writes made there win over the values set
        // here.
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        // Multiple windows must be enabled for window.open and target=_blank to reach
        // onCreateWindow. With automatic window opening off, a script still cannot open a window
        // without a user action.
        s.setSupportMultipleWindows(true)
        s.javaScriptCanOpenWindowsAutomatically = false
        // File access stays off. onPageStarted turns it off again for any non-file page, in case
        // something enabled it in between.
        s.allowFileAccess = false
        s.allowContentAccess = true
        // Compatibility mode lets a secure page load some insecure subresources instead of
        // blocking all of them.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.setSupportZoom(true)
        s.useWideViewPort = true
        // Overview mode follows only the desktop request: desktop pages are zoomed out to fit the
        // screen, while mobile pages keep their own layout width.
        s.loadWithOverviewMode = desktop
        // Each of these calls sits in runCatching, so a WebView that rejects safe browsing or the
        // user-agent lookup still keeps the rest of the baseline.
        runCatching { s.safeBrowsingEnabled = true }
        runCatching { s.userAgentString = WebIdentity.userAgent(WebSettings.getDefaultUserAgent(app), desktop) }
    }

    /**
     * Adds the document-start scripts (PiP guard and frame helpers, form comfort, scroll rescue,
     * page assist, keyboard bridge) to the entry's WebView. Sites marked clean get none. Returns true when the
     * background-play guard went in at document start.
     */
    private fun addStartScripts(entry: Entry): Boolean {
        // Without document-start script support nothing is added and false is returned.
        // onPageStarted then injects the page scripts late, on every page start.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        // A tab demoted by onFirewallPage runs its site with no injected start scripts.
        // maybeRestoreScripts calls this method again once the tab reaches a site that is not
        // marked clean.
        if (entry.cleanSite.isNotEmpty()) return false
        // The single "*" rule lets every script run on every origin, frames included.
        val all = setOf("*")
        var bg = false
        // Each script is added separately. One that fails is skipped and the remaining scripts are
        // still added.
        for (js in listOf(PIP_GUARD_JS, PIP_FRAME_JS, FormComfort.JS, ScrollRescue.JS, PageAssist.JS, com.norletia.pro.keyboard.KbJs.JS)) {
            // Returned handlers are kept in entry.scripts so onFirewallPage can remove them later
            // from this view.
            runCatching { WebViewCompat.addDocumentStartJavaScript(entry.webView, js, all) }.getOrNull()?.let {
                entry.scripts.add(it)
                // Identity comparison with the constant: the result turns true only when the
                // background-play guard itself was accepted, not when some other script was.
                if (js === PIP_GUARD_JS) bg = true
            }
        }
        // obtain and maybeRestoreScripts store this result in bgScriptAtStart, and onPageStarted
        // skips its late page-script injection when it is true.
        return bg
    }






    /**
     * Tap URLs count only within five seconds of the tap. Example: tapAt 10,000 and now 16,000
     * gives 6,000 ms, so an empty list comes back. closeIfAdPopup reads the opener's list through
     * this method.
     */
    fun tapUrlsOf(tabId: String): List<String> {
        val e = entries[tabId] ?: return emptyList()
        if (msSinceTap(e) > 5000L) return emptyList()
        return e.tapUrls
    }

    /**
     * False when the tab has no live view, no bridge is installed, the bridge reports failure, or
     * any step throws. The print job name is built from the page title and URL.
     */
    fun print(tabId: String): Boolean {
        val e = entries[tabId] ?: return false
        return try {
            activityBridge?.printWebView(e.webView, PageDownloads.printJobName(e.webView.title, e.webView.url)) == true
        } catch (_: Throwable) { false }
    }

    /**
     * Long.MAX_VALUE when no tap was ever recorded, so every "within N ms" test fails. Example:
     * tapAt 10,000 and now 12,500 gives 2,500.
     */
    private fun msSinceTap(e: Entry): Long {
        if (e.tapAt <= 0L) return Long.MAX_VALUE
        return android.os.SystemClock.uptimeMillis() - e.tapAt
    }

    private fun onTapReport(e: Entry, json: String) {
        try {
            val o = org.json.JSONObject(json)
            val now = android.os.SystemClock.uptimeMillis()
            if (o.optBoolean("ov")) { e.overlayTapAt = now; e.tapUrls = emptyList(); e.tapAt = now; return }
            val arr = o.optJSONArray("u")
            val urls = if (arr == null) emptyList()
            else (0 until minOf(arr.length(), 8)).map { arr.optString(it) }.filter { it.startsWith("http") }
            e.tapUrls = urls
            e.tapAt = now
        } catch (_: Throwable) {}
    }

    /**
     * Same Long.MAX_VALUE sentinel as msSinceTap, based on the touch stamp that the
     * installGestures touch listener writes on each down and up.
     */
    private fun msSinceTouch(e: Entry): Long {
        if (e.lastTouchAt <= 0L) return Long.MAX_VALUE
        return android.os.SystemClock.uptimeMillis() - e.lastTouchAt
    }


    /**
     * New and existing WebViews reach the activity through the shared wrapper. If setting the base
     * fails, the previous base stays in place.
     */
    fun attachActivity(activity: Activity) {
        try { ctxWrapper.baseContext = activity } catch (_: Throwable) {}
    }

    /**
     * The base is reset only while it still is this activity, so a late detach from an old
     * activity cannot undo a newer attach. Every WebView is taken out of its parent but stays
     * alive in entries, ready for the next activity to add it again.
     */
    fun detachActivity(activity: Activity) {
        try { if (ctxWrapper.baseContext === activity) ctxWrapper.baseContext = app } catch (_: Throwable) {}
        for (e in entries.values) {
            try { (e.webView.parent as? ViewGroup)?.removeView(e.webView) } catch (_: Throwable) {}
        }
    }

    /**
     * True only while the tab holds a live WebView; an evicted or destroyed tab returns false even
     * when its state was saved.
     */
    fun has(tabId: String) = entries.containsKey(tabId)


    /**
     * Returns true only when a fullscreen custom view was showing and hiding it was attempted. If
     * hideCustomView throws, the failure is logged and the view is dropped instead.
     * fullscreenTabId is cleared on every path, including a bridge that throws while being
     * queried.
     */
    fun exitFullscreen(): Boolean {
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

    /**
     * Asks the bridge instead of trusting fullscreenTabId, so a view shown or hidden elsewhere is
     * still noticed. A bridge that throws reads as not fullscreen.
     */
    val isFullscreen: Boolean
        get() = try { activityBridge?.isCustomViewShowing() == true } catch (_: Throwable) { false }

    /**
     * Acts only for the tab that owns fullscreen, so destroying or losing one tab never closes a
     * video shown by another.
     */
    private fun dropFullscreenOf(tabId: String) {
        if (fullscreenTabId != tabId) return
        fullscreenTabId = null
        try { activityBridge?.dropCustomView() } catch (_: Throwable) {}
    }



    // Applies pending resume seeks; otherwise records the playback position of playing tabs.
    private val playPoll = object : Runnable {
        // Runs on the main thread via main. For each live tab a pending resume seek takes priority
        // and stays pending until the page answers "ok". Otherwise, for a tab that BackgroundMedia
        // reports as playing, the current time of the first video element is read in whole
        // seconds.
        override fun run() {
            try {
                for (e in entries.values) {
                    val tabId = e.tabId
                    val pending = PlaybackResume.pending[tabId]
                    if (pending != null) {
                        // The seek script is evaluated again on every tick until the page reports
                        // success, so a player that loads late still receives the seek.
                        e.webView.evaluateJavascript(PlaybackResume.seekJs(pending)) { r ->
                            if (decodeJsString(r) == "ok") PlaybackResume.pending.remove(tabId)
                        }
                        // A tab with a pending seek is not sampled on the same tick, so a stale
                        // position cannot overwrite the seek target.
                        continue
                    }
                    if (BackgroundMedia.isTabPlaying(tabId)) {
                        e.webView.evaluateJavascript(
                            "(function(){var v=document.querySelector('video');return (v&&!v.paused&&v.currentTime>0)?Math.floor(v.currentTime):-1})()"
                        ) { res ->
                            val s = res?.trim()?.toIntOrNull() ?: -1
                            // The script returns -1 for no video, a paused video or a position of
                            // 0, so only a real position such as 125 is recorded.
                            if (s > 0) {
                                // The incognito flag is passed along so PlaybackResume can treat
                                // positions from incognito tabs apart from the rest.
                                PlaybackResume.record(tabId, s, isIncognito(tabId))
                                val open = try {
                                    // The ids of open tabs are passed to save. A failed state read
                                    // passes an empty set instead.
                                    vm.state.value.tabs.map { t -> t.id }.toSet()
                                } catch (_: Throwable) { emptySet() }
                                // Saving runs on a fresh thread, keeping the disk work off the
                                // main thread.
                                Thread { PlaybackResume.save(app, open) }.start()
                            }
                        }
                    }
                }
            } catch (_: Throwable) {}
            // Reposted outside the try, so an exception in one pass never ends the loop. The
            // interval is 3 s while any seek is pending and 15 s otherwise.
            main.postDelayed(this, if (PlaybackResume.pending.isEmpty()) 15000L else 3000L)
        }
    }

    /**
     * Idempotent; the first tick runs 3 s later. obtain calls it before it creates or restores any
     * WebView.
     */
    private fun startPlayPoll() {
        if (playPollStarted) return
        playPollStarted = true
        main.postDelayed(playPoll, 3000L)
    }


    /**
     * False when the tab is unknown or the state read fails, so an unlisted tab gets the normal,
     * non-Tor wiring.
     */
    private fun isTor(tabId: String): Boolean = try {
        vm.state.value.tabs.firstOrNull { it.id == tabId }?.isTor == true
    } catch (_: Throwable) { false }

    /**
     * Same lookup as isTor, with the same false answer for unknown tabs or a failed read.
     */
    private fun isIncognito(tabId: String): Boolean = try {
        vm.state.value.tabs.firstOrNull { it.id == tabId }?.isIncognito == true
    } catch (_: Throwable) { false }

    /**
     * A view with an empty history is skipped, since there is nothing to restore from it. The last
     * argument to TabStateStore.put is false for incognito tabs. A null result from saveState
     * stores nothing, and every exception is swallowed.
     */
    fun snapshot(tabId: String) {
        val e = entries[tabId] ?: return
        try {
            if (e.webView.copyBackForwardList().size == 0) return
            val b = Bundle()
            val r = e.webView.saveState(b)
            if (r != null) TabStateStore.put(app, tabId, b, !isIncognito(tabId))
        } catch (_: Throwable) {}
    }

    /**
     * True at once when the tab already has a live view. Otherwise a saved bundle is required;
     * obtain builds the view with the pending scroll offset and restoreState fills it. An empty or
     * null history returns false but leaves the newly created WebView registered in entries.
     */
    fun restore(tabId: String): Boolean {
        if (entries.containsKey(tabId)) return true
        val b = TabStateStore.get(app, tabId) ?: return false
        val view = obtain(tabId, vm.pendingScrollFor(tabId)) ?: return false
        return try {
            val list = view.restoreState(b)
            if (list == null || list.size == 0) false else {
                // Back and forward availability is reported right away, because the restored
                // history does not go through a normal navigation start.
                vm.onNavState(tabId, view.canGoBack(), view.canGoForward())
                // watchRestored checks three seconds later whether the restored tab still needs
                // loading or came up blank.
                watchRestored(tabId, view)
                true
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Wires this manager into ExtRuntime and WebMusicPro when the manager is constructed. A
     * failure while setting up the extension runtime is swallowed, so the music hooks below are
     * still installed.
     */
    init {
        try {
            com.norletia.pro.extensions.store.ExtRuntime.host = object : com.norletia.pro.extensions.store.ExtRuntime.Host {
                // Builds a snapshot of the view model's tabs with id, URL, title, active flag,
                // incognito and Tor flags. It runs on whichever thread the extension runtime calls
                // from.
                override fun tabs(): List<com.norletia.pro.extensions.store.ExtRuntime.TabInfo> {
                    val ui = vm.state.value
                    return ui.tabs.map { com.norletia.pro.extensions.store.ExtRuntime.TabInfo(it.id, it.url, it.title, it.id == ui.activeTabId, it.isIncognito, it.isTor) }
                }
                // Evaluation is posted to the main thread. The callback gets null when the tab has
                // no live view or the call throws, so extension code always hears back.
                override fun evalInTab(tabId: String, js: String, cb: ((String?) -> Unit)?) {
                    main.post { val wv = entries[tabId]?.webView
                        if (wv == null) { cb?.invoke(null); return@post }
                        try { wv.evaluateJavascript(js) { cb?.invoke(it) } } catch (_: Throwable) { cb?.invoke(null) } }
                }
                // Opening, navigating and reloading are all posted, so they run on the main thread
                // whichever thread the extension runtime uses.
                override fun openTab(url: String) { main.post { vm.openUrlInNewTab(url) } }
                override fun navigate(tabId: String, url: String) { main.post { entries[tabId]?.webView?.loadUrl(url) } }
                override fun reload(tabId: String) { main.post { entries[tabId]?.webView?.reload() } }
                override fun toast(msg: String) { vm.toast(msg) }
            }
            // init runs only after host is set, so anything it starts can already reach the tabs.
            com.norletia.pro.extensions.store.ExtRuntime.init(app)
        } catch (_: Throwable) {}
        // Music Pro reaches the pages, the active tab and the floating player's clock through these.
        WebMusicPro.evalJs = { tabId, js, cb ->
            val wv = entries[tabId]?.webView
            wv != null && main.post { try { wv.evaluateJavascript(js) { cb(it) } } catch (_: Throwable) { cb(null) } }
        }
        // Returns the active tab's id, URL and title, or null when the active id matches no tab.
        WebMusicPro.activeTab = {
            vm.state.value.let { s -> s.tabs.firstOrNull { it.id == s.activeTabId } }?.let { Triple(it.id, it.url, it.title) }
        }
        // The floating player's clock is read from PipStream.
        WebMusicPro.overlayClock = { com.norletia.pro.media.PipStream.clock() }
    }


    /**
     * Three seconds after a restored tab starts loading: if its web view still needs the
     * tab's URL, load it; once the page has finished loading, report it via
     * [BrowserViewModel.onBlankPage] when it shows no content. Never throws.
     */
    private fun watchRestored(tabId: String, wv: WebView) {
        // The 3 s delay lets the restored history start loading before the page is judged.
        main.postDelayed({
            try {
                // Stops when the tab was destroyed or rebuilt in the meantime; the check compares
                // the captured view, not just the tab id.
                if (entries[tabId]?.webView !== wv) return@postDelayed
                val url = vm.tabUrl(tabId)
                // A view that still lacks the tab's URL gets that URL loaded instead of being
                // judged blank.
                if (BlankRecovery.needsLoad(wv.url, url)) { wv.loadUrl(url); return@postDelayed }
                if (wv.progress < 100) return@postDelayed // still loading - don't judge yet
                wv.evaluateJavascript(
                    "(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
                    "if((b.innerText||'').trim().length>0)return 'ok';" +
                    "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object," +
                    "input,button,select,textarea,picture'))return 'ok';" +
                    "var cs=getComputedStyle(b);" +
                    "if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
                    "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';" +
                    "}catch(e){return 'ok';}})()"
                ) { res ->
                    if (decodeJsString(res) == "blank") {
                        // Looked up again inside the callback, because the tab may have been
                        // destroyed while the script ran. The view model gets the tab URL when the
                        // view reports none.
                        val still = entries[tabId] ?: return@evaluateJavascript
                        if (still.webView === wv) vm.onBlankPage(tabId, wv.url ?: url)
                    }
                }
            } catch (_: Throwable) { /* best-effort */ }
        }, 3_000)
    }

    /**
     * Loads [url] into the tab's web view when it needs a fresh load, otherwise reloads
     * the current page. A tab without a live web view is rebuilt by the view model.
     * Never throws into a caller.
     */
    fun reloadBlank(tabId: String, url: String) {
        // A tab without a live view is handed to the view model to rebuild; nothing is reloaded
        // here in that case.
        val e = entries[tabId] ?: run {
            // No live web view for this tab: ask the view model to rebuild it.
            vm.materializeTab(tabId)
            return
        }
        try {
            // BlankRecovery.needsLoad chooses between a fresh load of url and a plain reload of
            // whatever the view already shows.
            if (BlankRecovery.needsLoad(e.webView.url, url)) e.webView.loadUrl(url)
            else e.webView.reload()
        } catch (_: Throwable) {
            /* recovery must never crash the host */
        }
    }

    /**
     * Shortly after a load settles, checks that the page actually has content. A page that
     * finished loading but rendered nothing is reported via [BrowserViewModel.onBlankPage].
     * The page counts as "ok" whenever the body has visible text, media or a styled
     * background, so sparse pages are left alone.
     */
    fun checkVisibleContent(tabId: String) {
        // The view is captured now, so a tab rebuilt during the 900 ms wait is ignored instead of
        // being judged by its new view.
        val e = entries[tabId] ?: return
        val wv = e.webView
        main.postDelayed({
            try {
                val e2 = entries[tabId] ?: return@postDelayed
                if (e2.webView !== wv) return@postDelayed
                if (wv.progress < 100) return@postDelayed // still loading - don't judge yet
                val url = vm.tabUrl(tabId)
                // Unlike watchRestored, a view still missing the tab URL is reported as blank here
                // rather than loaded.
                if (BlankRecovery.needsLoad(wv.url, url)) { vm.onBlankPage(tabId, url); return@postDelayed }
                wv.evaluateJavascript(
                    "(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
                    "if((b.innerText||'').trim().length>0)return 'ok';" +
                    "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object," +
                    "input,button,select,textarea,picture'))return 'ok';" +
                    "var cs=getComputedStyle(b);" +
                    "if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
                    "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';" +
                    "}catch(e){return 'ok';}})()"
                ) { res ->
                    if (decodeJsString(res) == "blank") {
                        val still = entries[tabId] ?: return@evaluateJavascript
                        if (still.webView === wv) vm.onBlankPage(tabId, wv.url ?: url)
                    }
                }
            } catch (_: Throwable) { /* best-effort */ }
        }, 900)
    }

    /** A tab was closed: drop its persisted state. */
    fun forgetState(tabId: String) { TabStateStore.remove(app, tabId) }

    /** The web view currently held for this tab, or null when there is none. */
    fun peek(tabId: String): WebView? = entries[tabId]?.webView

    /** Tab ids that currently hold a web view. */
    fun liveTabIds(): Set<String> = entries.keys.toSet()

    /** Scroll position of this tab's web view (0 if not live). */
    fun scrollYOf(tabId: String): Int = try { entries[tabId]?.webView?.scrollY ?: 0 } catch (_: Throwable) { 0 }

    /**
     * Returns the tab's WebView, creating and wiring one when the tab has none. A live view only
     * gets its lastUsed stamp refreshed for LRU. A new view is built through ctxWrapper, isolated,
     * configured, given clients, bridges and start scripts, then registered in entries, after
     * which trimLru may evict older tabs. Null means construction failed, which is also reported
     * to the view model as a broken WebView.
     */
    fun obtain(tabId: String, restoreScrollY: Int = 0): WebView? {
        entries[tabId]?.let { it.lastUsed = SystemClock.uptimeMillis(); return it.webView }
        // Make sure the play poll is running before any create/restore work.
        startPlayPoll()
        // Let ProxyGuard check the main proxy state against the VPN connection.
        try { ProxyGuard.ensureMainClear(VpnManager.connected()) } catch (_: Throwable) {}
        // The keep-alive hook lets the BgWebView ask, whenever it needs to, whether this tab must
        // keep running while hidden.
        val wv = try { BgWebView(ctxWrapper).apply { keepAlive = ObtainWvKeepAlive(tabId) } }
            catch (t: Throwable) {
                // The exception message, or the exception class name when there is no message, is
                // what the view model receives as the broken reason.
                vm.setWebViewBroken(true, t.message ?: t.javaClass.simpleName)
                return null
            }
        // Isolate Tor and incognito tabs right after construction, before any of the
        // client/JS wiring happens.
        val tor = isTor(tabId)
        // Isolation runs first, before settings and clients touch the view. Tor takes precedence
        // over incognito, and a tab that is neither gets no isolation.
        if (tor) try { Tor.isolate(wv) } catch (_: Throwable) {}
        else if (isIncognito(tabId)) try { Containers.isolate(wv, tabId) } catch (_: Throwable) {}
        try { applySafeSettings(wv, vm.state.value.desktopMode) } catch (_: Throwable) {}
        // Tor hardening runs after applySafeSettings, so whatever it changes replaces the baseline
        // values.
        if (tor) try { Tor.harden(wv) } catch (_: Throwable) {}
        // Hand the user agent from the settings to the download request headers.
        try { RequestHeaders.webViewUserAgent = wv.settings.userAgentString } catch (_: Throwable) {}
        // Important renderer priority, waived while the view is not visible.
        try { wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true) } catch (_: Throwable) {}
        // No extra view layer, and no off-screen prerasterization.
        try { wv.setLayerType(View.LAYER_TYPE_NONE, null) } catch (_: Throwable) {}
        // Offscreen prerasterization stays off, so hidden tabs do not keep rasterized content
        // around.
        try { wv.settings.setOffscreenPreRaster(false) } catch (_: Throwable) {}
        // Enables cookies for this view through CookieCompat before any page loads.
        try { CookieCompat.accept(wv) } catch (_: Throwable) {}
        // Third-party cookies are refused for this view when HidePresence asks for it, based on
        // the tab's incognito flag. Tor tabs skip this branch.
        if (!tor && HidePresence.blockThirdPartyCookies(isIncognito(tabId))) {
            try { CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false) } catch (_: Throwable) {}
        }
        // Incognito tabs that are not Tor get a reduced user agent, no saved form data or
        // passwords, no geolocation and no HTTP cache. The download user agent was captured above,
        // before this change.
        if (!tor && isIncognito(tabId)) {
            try {
                wv.settings.userAgentString = HidePresence.minimalUa(wv.settings.userAgentString)
                wv.settings.setSaveFormData(false)
                @Suppress("DEPRECATION") wv.settings.setSavePassword(false)
                @Suppress("DEPRECATION") wv.settings.setGeolocationEnabled(false)
                wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            } catch (_: Throwable) {}
        }
        // Text zoom and image loading follow the current UI state. blockNetworkImage is the
        // inverse of showImages, so turning images off also stops their network fetches.
        try { wv.settings.textZoom = vm.state.value.textZoomPercent
            wv.settings.loadsImagesAutomatically = vm.state.value.showImages
            wv.settings.blockNetworkImage = !vm.state.value.showImages } catch (_: Throwable) {}
        wv.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Each tab has its own media detector. Its listener forwards network media only while this
        // tab is active, so background tabs never overwrite the media shown in the UI.
        val det = MediaDetector()
        val e = Entry(tabId, wv, det)
        // Stored on the entry for later use; restore and dispatch pass the view model's pending
        // scroll value.
        e.pendingScrollY = restoreScrollY
        det.listener = { list ->
            // Only update UI when this tab is the active one
            if (vm.state.value.activeTabId == tabId) vm.onNetworkMedia(tabId, list)
        }
        // Both clients and the listeners installed below hold the Entry, so every callback knows
        // its tab without looking it up.
        wv.webViewClient = TabClient(e)
        wv.webChromeClient = TabChromeClient(e)
        installDownloadListener(e)
        installGestures(e)
        installImageLongPress(e)
        // The NxtAssist bridge receives the WebView it is attached to.
        try { wv.addJavascriptInterface(NxtAssistBridge(wv), "NxtAssist") } catch (_: Throwable) {}
        // Register the NxtKb keyboard bridge for form fields inside this web view.
        try { NxtKb.register(wv) } catch (_: Throwable) {}
        // Keep the web view itself out of system autofill.
        try { wv.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO } catch (_: Throwable) {}
        // Browser-extension bridge; skipped for Tor tabs.
        if (!isTor(tabId)) {
            // The extension bridge is named per tab ("tab:" plus the id) and is not added to Tor
            // tabs.
            try {
                wv.addJavascriptInterface(
                    ExtRuntime.Bridge("tab:$tabId", tabId, null),
                    "NxtExtBridge")
            } catch (_: Throwable) {}
        }
        // NorletiaBridge receives the detector and two callbacks: tap reports go to onTapReport,
        // and a query answers whether the view was touched within the last 5,000 ms.
        try {
            wv.addJavascriptInterface(
                NorletiaJsBridge(
                    vm, det, tabId,
                    // Tap reports from the page.
                    { url -> onTapReport(e, url) },
                    // Whether the user touched the view within the last five seconds.
                    { msSinceTouch(e) <= 5_000L }
                ),
                "NorletiaBridge"
            )
        } catch (_: Throwable) {}
        // Add the document-start scripts and remember whether the background script
        // went in at start.
        e.bgScriptAtStart = addStartScripts(e)
        // Installs the service-worker filter on the first created view; later calls return at
        // once.
        installServiceWorkerFilter()
        // The entry is registered before trimLru so the new tab counts toward maxLive and is
        // protected as keep.
        entries[tabId] = e
        // Hook BackgroundMedia once: media changes refresh the renderer priorities
        // on the main thread.
        if (BackgroundMedia.onChange == null) {
            // Set only when no hook exists yet, so it is installed once for all tabs. It posts to
            // main because BackgroundMedia may report changes from another thread.
            BackgroundMedia.onChange = { main.post { try { refreshPriority() } catch (_: Throwable) {} } }
        }
        // The web view was created: clear the broken state.
        vm.setWebViewBroken(false, null)
        // With maxLive at 3, creating a fourth live tab lets LivePolicy choose victims among the
        // other tabs.
        trimLru(tabId)
        // Tell the view model that the set of web views changed. Fully guarded.
        try { vm.onWebViewSetChanged() } catch (_: Throwable) {}
        // The returned view is not yet attached to any parent; callers add it to the screen.
        return wv
    }
    // One-shot install of a service worker client so requests made by service workers
    // go through the shield. Called lazily from obtain().
    private fun installServiceWorkerFilter() {
        // Marked as installed before the feature checks, so a WebView without service-worker
        // support is not probed again on later obtain calls.
        if (swInstalled) return
        swInstalled = true
        try {
            val basic = WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)
            val interception = WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)
            if (!basic || !interception) return
            // The service-worker client is process-wide, not per tab, so requests are judged
            // against the active tab's URL whichever tab's worker sent them.
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                    return try {
                        val url = request.url?.toString().orEmpty()
                        val ref = vm.tabUrl(vm.state.value.activeTabId ?: "")
                        // Challenge and captcha hosts are never filtered.
                        val lower = url.lowercase()
                        // Non-http URLs and challenge or captcha hosts get null, which lets the
                        // request through untouched.
                        val scanHeavyFallback = url.startsWith("http") && (
                            lower.contains("challenges.cloudflare.com") ||
                                lower.contains("recaptcha") ||
                                lower.contains("hcaptcha.com")
                        )
                        // Order matters: HarmGuard blocks first regardless of the shield. Ad hosts
                        // and Shield categories are blocked only after that, and only while the
                        // active tab shows an http page with the shield on.
                        if (!url.startsWith("http") || scanHeavyFallback) null
                        // HarmGuard applies regardless of the shield toggle; ad and tracker
                        // blocking only where the shield is active for the tab's page.
                        else if (HarmGuard.check(url) != null) emptyBlockedResponse()
                        else if (ref.startsWith("http") && vm.shieldActiveFor(ref) &&
                                (NavPolicy.isAdHost(url) || Shield.classify(url, ref) != null)) {
                            // Counted like page blocks; the worker gets an empty 204 answer.
                            vm.incrementBlocked(); emptyBlockedResponse()
                        }
                        else null
                    } catch (_: Throwable) { null }
                }
            })
        } catch (_: Throwable) { /* WebView without SW support - safe no-op */ }
    }



    /**
     * Refreshes the LRU stamp that trimLru and trimForMemory sort by; dispatch calls it before
     * each command runs.
     */
    fun touch(tabId: String) { entries[tabId]?.lastUsed = SystemClock.uptimeMillis() }

    /**
     * Reacts to a page whose title marks a firewall block. The site joins cleanSites, and
     * firstSignal is true only the first time. A tab carrying start scripts has them removed and
     * is marked as running that site clean, so page-script injection and interception treat it
     * accordingly. At most one reload per site follows, only on the first signal.
     */
    private fun onFirewallPage(entry: Entry, url: String, title: String) {
        val origin = com.norletia.pro.browser.NavPolicy.siteOf(url)
        if (origin.isBlank()) return
        val firstSignal = cleanSites.add(origin)
        // Drop the injected start scripts and mark the tab as running this site clean.
        if (entry.scripts.isNotEmpty()) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Handlers are removed only when the feature exists; the list is cleared either
                // way, so maybeRestoreScripts can tell the tab was demoted.
                entry.scripts.forEach { runCatching { it.remove() } }
            }
            entry.scripts.clear()
            entry.cleanSite = origin
            entry.bgScriptAtStart = false
        }
        // reloadAllowed adds the site to cleanRetried, so a site gets at most one clean reload for
        // the life of this manager.
        val reloadAllowed =
            WebViewRecoveryPolicy.isFirewallBlockTitle(title) && cleanRetried.add(origin)
        if (firstSignal && reloadAllowed) {
            // One clean reload per site, only on the first firewall signal.
            Perf.log("firewall block on $origin → clean reload (no injected scripts)")
            // The reload waits 400 ms and swallows any error.
            main.postDelayed({ runCatching { entry.webView.reload() } }, 400)
        }
    }

    /** Restores the full start scripts once a tab running a site clean reaches a site not marked clean. */
    private fun maybeRestoreScripts(entry: Entry, url: String) {
        // Nothing to do unless the tab was demoted and has not had its scripts put back yet.
        if (entry.cleanSite.isEmpty() || entry.scripts.isNotEmpty()) return // not demoted / rebuilt
        val origin = com.norletia.pro.browser.NavPolicy.siteOf(url)
        // Staying on any clean site, or reaching a URL without a site, keeps the tab demoted.
        if (origin.isBlank() || origin in cleanSites) return
        // Different site reached → full feature set.
        entry.cleanSite = ""
        entry.bgScriptAtStart = addStartScripts(entry)
    }

    /**
     * True only for a URL whose site onFirewallPage marked; a URL without a site is never clean.
     */
    private fun isClean(url: String): Boolean {
        val origin = com.norletia.pro.browser.NavPolicy.siteOf(url)
        return !origin.isBlank() && origin in cleanSites
    }

    /** Evicts tabs above maxLive, sparing keep, the active tab and its popup opener. */
    private fun trimLru(keep: String) {
        // No work while at most maxLive (3) tabs are live. Otherwise the kept tab, the active tab
        // and the active tab's popup opener are protected, with null ids dropped, and LivePolicy
        // picks victims from the rest using last use and whether they play media.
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
            // The scroll position is read before destroy, because afterwards the entry is gone and
            // scrollYOf would return 0.
            vm.onTabEvicted(victim, scrollYOf(victim))
            destroy(victim)
        }
    }

    /** Tear down one tab's WebView + entry. */
    fun destroy(tabId: String) {
        // Removing the entry first makes lookups by id fail during the teardown below, so delayed
        // work that checks entries stands down.
        val e = entries.remove(tabId) ?: return
        dropFullscreenOf(tabId)
        // Per-tab caches are cleared with the tab, so a reused id starts with fresh away and
        // priority state.
        awayState.remove(tabId); priorityWaived.remove(tabId)
        runCatching { BackgroundMedia.onSourceGone(app, tabId) }
        // Invalidate any in-flight probe and detach the detector listener before teardown.
        e.probeGen++
        runCatching { e.detector.listener = null; e.detector.clear() }
        // The view leaves its parent before loading stops. A SafeWebViewClient replaces TabClient
        // and the chrome client is nulled, so callbacks fired during teardown never reach this
        // tab's clients.
        runCatching { (e.webView.parent as? ViewGroup)?.removeView(e.webView) }
        runCatching { e.webView.stopLoading() }
        runCatching {
            e.webView.webViewClient = SafeWebViewClient(); e.webView.webChromeClient = null
            e.webView.setDownloadListener(null)
        }
        // Null the touch and long-click listeners so neither can fire into a destroyed tab.
        runCatching { e.webView.setOnTouchListener(null); e.webView.setOnLongClickListener(null) }
        // NorletiaBridge is removed by name before the view is destroyed.
        runCatching { e.webView.removeJavascriptInterface("NorletiaBridge") }
        runCatching { e.webView.destroy() }
        // Reported last, after the view is gone, so the view model sees the final set.
        runCatching { vm.onWebViewSetChanged() }
    }

    /** Evicts the least recently used idle tabs beyond the level's keep count and, at
     *  cache-release levels, drops caches. */
    fun trimForMemory(level: Int) {
        // TrimPolicy.keepExtra decides how many idle tabs may stay at this level, given whether
        // the app is in the background. Null means the level needs no trimming and the whole
        // method is skipped.
        val keep = TrimPolicy.keepExtra(level, appInBackground) ?: return
        val active = vm.state.value.activeTabId
        // Playing tabs are never evicted.
        val playing = entries.values.filter { BackgroundMedia.isTabPlaying(it.tabId) }.map { it.tabId }.toSet()
        // Candidates exclude the active tab and playing tabs and are sorted newest first; the
        // first keep are spared. Example: keep 1 with idle tabs used at 300, 200 and 100 keeps 300
        // and evicts 200 and 100.
        val victims = entries.values.filter { it.tabId != active && it.tabId !in playing }
            .sortedByDescending { it.lastUsed }.drop(keep)
        victims.forEach { victim ->
            snapshot(victim.tabId) // before teardown
            // Each victim's state and scroll position are saved before destroy, as trimLru does.
            runCatching { vm.onTabEvicted(victim.tabId, scrollYOf(victim.tabId)) }
            destroy(victim.tabId)
        }
        // The active tab always stays, but its WebView is asked to free whatever memory it can
        // spare.
        runCatching { entries[active]?.webView?.freeMemory() }
        // All cache-release steps depend on the same TrimPolicy.releaseCaches check, so they run
        // together or not at all.
        if (TrimPolicy.releaseCaches(level)) runCatching { TabThumbs.trimMemory(level) }
        if (TrimPolicy.releaseCaches(level)) runCatching { TabStateStore.trimMemory() }
        // Cache-release pass: clear the active tab's cache unless it's playing, snapshot it and
        // clear the other tabs' detectors.
        if (TrimPolicy.releaseCaches(level)) {
            // True when the active tab is playing media; its HTTP cache is then left alone.
            val archiveCache = playing.contains(active)
            if (!archiveCache) {
                runCatching { entries[active]?.webView?.clearCache(false) }
            }
            // The active tab's state is saved even though it stays live.
            runCatching { snapshot(active) }
            // Other live tabs keep their views but drop the media their detectors collected.
            entries.values.forEach { if (it.tabId != active) runCatching { it.detector.clear() } }
        }
        // The log line records the level, how many tabs were freed and how many remain live.
        Perf.log("trimForMemory level=$level freed=${victims.size} live=${entries.size}")
    }

    /**
     * Iterates over a copy of the keys, because destroy removes entries while the loop runs.
     */
    fun destroyAll() { entries.keys.toList().forEach { id -> destroy(id) } }


    /**
     * Records the flag, possibly runs a hygiene sweep, then re-syncs playback so every page learns
     * whether it is now away.
     */
    fun setBackground(on: Boolean) {
        appInBackground = on
        // Hygiene sweep, at most every 6h: trim memory and free idle tabs' memory.
        runCatching {
            val now = SystemClock.uptimeMillis()
            // 6 h is 21,600,000 ms of uptime since the last sweep. lastHygieneAt starts at
            // construction, so the first sweep can come no earlier than 6 h after the manager was
            // built.
            if (now - lastHygieneAt > 6 * 60 * 60 * 1000L) {
                lastHygieneAt = now
                trimForMemory(10) // TRIM_MEMORY_RUNNING_LOW
                // After the trim, tabs other than the active one that are not playing are asked to
                // free memory.
                entries.values.forEach { entry ->
                    if (entry.tabId != vm.state.value.activeTabId && !BackgroundMedia.isTabPlaying(entry.tabId)) {
                        runCatching { entry.webView.freeMemory() }
                    }
                }
                Perf.log("hygiene live=${entries.size}")
            }
        }
        // Content counts as hidden while the home screen or the Norletia results cover the page.
        val s = vm.state.value
        // Content counts as hidden while the home screen or Norletia results cover it.
        syncPlayback(s.activeTabId, s.let { it.showHome || it.showNorletiaResults })
    }

    /** Capture a thumbnail for the tab overview. */
    fun thumb(tabId: String) {
        // PipQuiet decides whether a capture is allowed while a tab floats in PiP.
        if (!PipQuiet.captureAllowed(floatingTab, tabId)) return
        // The capture receives the tab's view, which may be null, and the incognito flag; errors
        // are swallowed.
        runCatching { TabThumbs.capture(app, tabId, entries[tabId]?.webView, isIncognito(tabId)) }
    }

    /** True when v is the WebView of a tab that BackgroundMedia keeps alive. */
    fun keepsPlaying(v: View): Boolean =
        entries.values.any { it.webView === v && BackgroundMedia.keepsAlive(it.tabId) }

    /** Tells each page whose away state changed: a tab is away when the app is in the
     *  background, the content is hidden or the tab isn't active — except YouTube pages. */
    fun syncPlayback(activeId: String, hidden: Boolean) {
        // For each live tab, away is true when the app is in the background, the content is hidden
        // or the tab is not active, except that YouTube pages are never away. Example: app in
        // front, an inactive tab on a news page is away; the same tab on a YouTube page is not.
        entries.values.forEach { entry ->
            val away = if (appInBackground || hidden || entry.tabId != activeId) {
                !PlayPolicy.isYouTube(runCatching { entry.webView.url }.getOrNull() ?: "")
            } else {
                false
            }
            // Only changes are sent; a tab with no stored value always receives its first call.
            if (awayState[entry.tabId] != away) {
                awayState[entry.tabId] = away
                runCatching {
                    // The page function exists only after page scripts installed it; the && guard
                    // makes the call harmless otherwise.
                    entry.webView.evaluateJavascript(
                        "window.__avBgState&&window.__avBgState($away)", null,
                    )
                }
            }
        }
        // Renderer priorities are refreshed on every sync, whether or not any away flag changed.
        refreshPriority()
    }

    /** Every tab except the floating one and those BackgroundMedia keeps alive waives its
     *  renderer priority while not visible. */
    fun refreshPriority() {
        // A tab keeps full renderer priority while hidden only when it floats or BackgroundMedia
        // keeps it alive; every other tab waives priority when not visible. Example: floatingTab
        // "A" and a tab "B" not kept alive gives A false and B true.
        entries.values.forEach { entry ->
            val waived = entry.tabId != floatingTab && !BackgroundMedia.keepsAlive(entry.tabId)
            // Only changed flags reach the WebView. pipResumePage removes the stored value to
            // force a resend.
            if (priorityWaived[entry.tabId] != waived) {
                priorityWaived[entry.tabId] = waived
                runCatching { entry.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, waived) }
            }
        }
    }

    /**
     * AutoSleep decides per tab from whether it is kept alive and whether it floats; the middle
     * argument is always false here. Only tabs it says to pause get onPause.
     */
    fun pauseAll() { entries.values.forEach {
        // The app keeps no per-page upload state, so only playing and floating tabs stay awake.
        if (com.norletia.pro.keepalive.AutoSleep.pauseThisTab(BackgroundMedia.keepsAlive(it.tabId), false, it.tabId == floatingTab)) runCatching { it.webView.onPause() }
    } }

    /** Forwards a media transport command to the tab's page. */
    fun mediaCommand(tabId: String, cmd: String) {
        val e = entries[tabId] ?: return
        // Only letters survive, so the command cannot break out of the quoted script literal;
        // "play();x" becomes "playx".
        val name = cmd.filter { it.isLetter() }
        // Transport commands claim audio focus for this tab.
        if (name == "next" || name == "play" || name == "prev") AudioFocusHub.userIntent("tab:$tabId")
        // The view is resumed first, in case pauseAll paused it, so its page can act on the
        // command.
        runCatching { e.webView.onResume() }
        // Transport commands count as the user gesture for playback.
        if (name == "next" || name == "play" || name == "prev") {
            runCatching { e.webView.settings.mediaPlaybackRequiresUserGesture = false }
        }
        // The page handler is optional, so pages without it ignore the command.
        runCatching { e.webView.evaluateJavascript("window.__avMedia&&window.__avMedia('$name')", null) }
    }

    /** Evaluate a script in a named tab's WebView. False when the tab's gone. */
    fun evalIn(tabId: String, js: String, cb: (String) -> Unit): Boolean =
        entries[tabId]?.webView?.let {
            // True means the evaluation was issued without throwing; the callback arrives later. A
            // tab with no view returns false and the callback never runs.
            runCatching { it.evaluateJavascript(js) { r -> cb(r) } }.isSuccess
        } ?: false


    /** Back navigation loads from cache first; the normal cache mode returns once no newer
     *  back press has come for a while. */
    fun beginBack(tabId: String, userPress: Boolean) {
        // A user press starts a new bounce count unless a bounce-triggered back is pending.
        // bouncePending is cleared either way, and backAt is stamped for the timer and bounce
        // checks.
        val entry = entries[tabId] ?: return
        if (userPress && !entry.bouncePending) entry.backBounces = 0
        entry.bouncePending = false
        entry.backAt = SystemClock.uptimeMillis()
        // The host comes from the committed document URL, not the view's current URL.
        val host = runCatching { FilterEngine.hostOf(entry.docUrl.lowercase(Locale.ROOT)) }.getOrDefault("")
        // Listed hosts and their subdomains never switch to cache-first; m.facebook.com matches
        // because it ends with ".facebook.com".
        if (BACK_NO_CACHE_HOSTS.any { host == it || host.endsWith(".$it") }) return
        entry.backCache = true
        // Cache-first makes back navigation reuse cached copies instead of fetching pages again.
        runCatching { entry.webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK }
        // The 15 s timer ends cache-first only when no newer back press came within the last 14 s.
        // Example: presses at 0 s and 5 s; the first timer fires at 15 s, 10 s after the last
        // press, and does nothing; the second fires at 20 s, 15 s after, and ends it.
        main.postDelayed({
            if (entry.backCache && SystemClock.uptimeMillis() - entry.backAt >= 14000L) endBackCache(entry)
        }, 15000L)
    }

    /**
     * Restores the cache mode onPageStarted would choose: cache-first only for an extreme
     * data-saver host whose page is not a challenge, default otherwise. overrideInner also calls
     * it on the first navigation with a user gesture.
     */
    private fun endBackCache(e: Entry) {
        e.backCache = false
        runCatching {
            val mode = DataSaver.modeFor(FilterEngine.hostOf(e.docUrl.lowercase(Locale.ROOT)))
            e.webView.settings.cacheMode =
                if (mode == DataSaverMode.EXTREME && !e.challenge) WebSettings.LOAD_CACHE_ELSE_NETWORK
                else WebSettings.LOAD_DEFAULT
        }
    }

    /**
     * Sets the page flag that lets the guard allow pauses, and forwards it to the held iframe;
     * errors are ignored.
     */
    fun pipUserPause(tabId: String, paused: Boolean) { try { entries[tabId]?.webView?.evaluateJavascript(pipUserPauseJs(paused), null) } catch (_: Throwable) {} }


    /** Ends the floating session and shows any tab hidden for media3 again. */
    fun endFloating() {
        // Clears the floating tab and shows any view hidden for media3 again. floatingPage is left
        // as it was; pipVideo with on false clears it.
        floatingTab = ""
        pipHideForMedia3("", false)
    }

    /** Hides [tabId]'s WebView for media3, or restores the hidden one ("" / hide=false). */
    fun pipHideForMedia3(tabId: String, hide: Boolean) {
        // Example: with "A" hidden, ("B", true) shows A again and hides B; a later ("", false)
        // shows B. Hiding the same tab twice leaves it hidden.
        val prev = media3Hidden
        media3Hidden = if (hide) tabId else ""
        // Make the previously hidden tab visible again when the hidden tab changes or is released.
        if (prev.isNotBlank() && prev != media3Hidden) runCatching { entries[prev]?.webView?.visibility = View.VISIBLE }
        if (hide) runCatching { entries[tabId]?.webView?.visibility = View.INVISIBLE }
    }

    /** Re-applies the PiP isolation script to the floating tab's page after a reload, retrying up to four
     *  times while the page has no video or frame to isolate. */
    private fun pipReapply(e: Entry, url: String, tries: Int = 0) {
        // Acts only on the floating tab's own page, never while that tab is hidden for media3, and
        // only for http(s) URLs.
        if (e.tabId != floatingTab || floatingTab.isBlank() || media3Hidden == e.tabId || !url.startsWith("http")) return
        val wv = e.webView
        try {
            // The script installs the pause guard if missing, picks and isolates a video or iframe
            // as PIP_ON_JS describes, then turns the guard on. Its result is 'ok', 'frame', 'none'
            // or 'err'.
            val js = "(function(){if(window.__avPgSet)return;window.__avPgSet=1;\n" +
                "var P=HTMLMediaElement.prototype,orig=P.pause,G={on:0,allowUntil:0,user:0,swallowed:0,allowed:0,top:'',wrapped:0};window.__avPg=G;\n" +
                "function anyPlaying(){try{var m=document.querySelectorAll('video,audio');for(var i=0;i<m.length;i++)if(!m[i].paused&&!m[i].ended)return true;}catch(e){}return false;}\n" +
                "['touchstart','pointerdown','mousedown','keydown'].forEach(function(t){window.addEventListener(t,function(e){if(e.isTrusted){if(anyPlaying())G.user=Date.now();else G.user=0;}},true);});\n" +
                "function ok(){var n=Date.now();return n<G.allowUntil||n-G.user<1000||window.__avPipOv===1||window.__avPipUserPause===1;}\n" +
                "function guarded(){try{if(G.on&&!this.paused&&!this.ended&&this.isConnected&&!ok()){G.swallowed++;try{var s=String(new Error().stack||'').split('\\n');G.top=String(s[2]||s[1]||'').trim().slice(0,160);}catch(e){}return;}}catch(e){}if(G.on)G.allowed++;return orig.apply(this,arguments);}\n" +
                "function wrap(on){try{if(on&&!G.wrapped){P.pause=guarded;G.wrapped=1;}else if(!on&&G.wrapped){P.pause=orig;G.wrapped=0;}}catch(e){}}\n" +
                "function kids(m){try{var f=document.querySelectorAll('iframe');for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(m,'*');}catch(e){}}}catch(e){}}\n" +
                "document.addEventListener('playing',function(e){if(!G.on)return;var t=e.target;if(!t||t.tagName!=='VIDEO')return;try{var m=document.querySelectorAll('video');for(var i=0;i<m.length;i++){var x=m[i];if(x!==t&&!x.paused&&!x.ended){try{orig.call(x);}catch(_){}}}}catch(_){}},true);\n" +
                "window.__avPgAllow=function(ms){G.allowUntil=Date.now()+(ms||2000);};window.__avPgDeny=function(){G.allowUntil=0;G.user=0;};\n" +
                "window.__avPgOn=function(on){var v=on?1:0;if(v&&!G.on){G.swallowed=0;G.allowed=0;G.top='';}G.on=v;wrap(!!v);kids({__avpg:v});return v;};\n" +
                "window.__avPgStats=function(){return {on:G.on,swallowed:G.swallowed,allowed:G.allowed,top:G.top};};\n" +
                "window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object'||!('__avpg' in d))return;if(window.top===window||e.source!==window.parent)return;window.__avPgOn(d.__avpg);},false);})();" +
                "(function(){try{var best=null,a=-1,__fr=Date.now()-(window.__avPipPickAt||0)<20000,__pk=__fr&&window.__avPipPick&&window.__avPipPick.isConnected&&window.__avPipPick.tagName==='VIDEO'?window.__avPipPick:null,__pf=__fr&&!__pk&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected?window.__avPipPickFrame:null;if(__pk)best=__pk;else if(!__pf)document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;best=x;}});\n" +
                "if(!best&&__pf){best=__pf;window.__avPipFrame=__pf;}else if(!best){var fr=null,fa=0;document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();var s=r.width*r.height;if(s>fa){fa=s;fr=f;}});if(!fr||fa<4000)return 'none';best=fr;window.__avPipFrame=fr;}\n" +
                "else window.__avPipEl=best;var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';(document.head||document.documentElement).appendChild(st);}\n" +
                "st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+\n" +
                "'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+\n" +
                "'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';\n" +
                "best.classList.add('__avpipv');var p=best.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}\n" +
                "window.__avPipFollowOn=1;window.__avPipMoves=0;if(!window.__avPipFollowSet){window.__avPipFollowSet=1;var mt=0;\n" +
                "window.__avPipFollow=function(v,why){try{if(!window.__avPipFollowOn||!v||v.tagName!=='VIDEO'||v===window.__avPipEl||!v.isConnected||window.__avPipOv)return 0;var n=Date.now();if((window.__avPipMoves||0)>=12||n-mt<400)return 0;mt=n;window.__avPipMoves=(window.__avPipMoves||0)+1;\n" +
                "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});\n" +
                "v.classList.add('__avpipv');var p=v.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}window.__avPipEl=v;return 1;}catch(e){return 0;}};\n" +
                "document.addEventListener('playing',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!window.__avPipFollowOn||window.__avPipFrame)return;var c=window.__avPipEl;if(c&&c.tagName!=='VIDEO')return;\n" +
                "if(c&&c.isConnected&&!c.paused&&!c.ended&&(v.muted&&!c.muted))return;window.__avPipFollow(v,'playing');},true);}\n" +
                "if(best.tagName==='IFRAME'){try{best.contentWindow.postMessage({__avpip:'on'},'*');}catch(e){}window.__avPipAutoNext=1;return 'frame';}\n" +
                "window.__avPipUserPause=0;window.__avPipAutoNext=1;return 'ok';}catch(e){return 'err';}})();window.__avPgOn&&window.__avPgOn(1);"
            wv.evaluateJavascript(js) { res ->
                val decoded = decodeJsString(res)
                // 'ok' and 'frame' both mean something was isolated; 'none' and 'err' lead to a
                // retry.
                val installed = decoded == "ok" || decoded == "frame"
                // Retries 1.5 s later while the view still shows the same URL. tries runs from 0
                // to 3 before the retries stop, so at most four retries follow the first attempt.
                if (!installed) { if (tries < 4) main.postDelayed({ if (wv.url == url) pipReapply(e, url, tries + 1) }, 1500); return@evaluateJavascript }
                PipDiag.log("floating page reloaded → isolation re-applied (${decoded})")
                // A floating page in PLAY gets play resent through the keep script, with no seek
                // target and no time window.
                if (floatingPage == PipHandoff.Page.PLAY) try { wv.evaluateJavascript(pipKeepJs("play", -1, 0), null) } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    /** Turns the floating (PiP) isolation of a tab's page on or off. */
    fun pipVideo(tabId: String, on: Boolean) {
        // floatingTab changes even when the tab has no live view; then only the fields update.
        floatingTab = if (on) tabId else ""
        if (!on) floatingPage = null
        entries[tabId]?.webView?.let { wv ->
            if (on) {
                // Turning on: the view and its timers resume, the renderer keeps full priority,
                // the page hears it is not in the background, and the gesture requirement is
                // lifted so play calls are accepted.
                try { wv.onResume() } catch (_: Throwable) {}
                try { wv.resumeTimers() } catch (_: Throwable) {}
                // The cache is written to match, so refreshPriority does not undo this priority on
                // its next pass.
                try { wv.setRendererPriorityPolicy(2, false); priorityWaived[tabId] = false } catch (_: Throwable) {}
                try { wv.evaluateJavascript("try{window.__avBgState&&window.__avBgState(false);}catch(e){}", null) } catch (_: Throwable) {}
                try { wv.settings.setMediaPlaybackRequiresUserGesture(false) } catch (_: Throwable) {}
            }
            // On, the page gets the guard and isolation script with the guard switched on. Off, it
            // stops following, switches the guard off, tells the held iframe to stop and removes
            // the isolation style and classes.
            try { wv.evaluateJavascript(
                if (on) """(function(){if(window.__avPgSet)return;window.__avPgSet=1;
                    |var P=HTMLMediaElement.prototype,orig=P.pause,G={on:0,allowUntil:0,user:0,swallowed:0,allowed:0,top:'',wrapped:0};window.__avPg=G;
                    |function anyPlaying(){try{var m=document.querySelectorAll('video,audio');for(var i=0;i<m.length;i++)if(!m[i].paused&&!m[i].ended)return true;}catch(e){}return false;}
                    |['touchstart','pointerdown','mousedown','keydown'].forEach(function(t){window.addEventListener(t,function(e){if(e.isTrusted){if(anyPlaying())G.user=Date.now();else G.user=0;}},true);});
                    |function ok(){var n=Date.now();return n<G.allowUntil||n-G.user<1000||window.__avPipOv===1||window.__avPipUserPause===1;}
                    |function guarded(){try{if(G.on&&!this.paused&&!this.ended&&this.isConnected&&!ok()){G.swallowed++;try{var s=String(new Error().stack||'').split('\n');G.top=String(s[2]||s[1]||'').trim().slice(0,160);}catch(e){}return;}}catch(e){}if(G.on)G.allowed++;return orig.apply(this,arguments);}
                    |function wrap(on){try{if(on&&!G.wrapped){P.pause=guarded;G.wrapped=1;}else if(!on&&G.wrapped){P.pause=orig;G.wrapped=0;}}catch(e){}}
                    |function kids(m){try{var f=document.querySelectorAll('iframe');for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(m,'*');}catch(e){}}}catch(e){}}
                    |document.addEventListener('playing',function(e){if(!G.on)return;var t=e.target;if(!t||t.tagName!=='VIDEO')return;try{var m=document.querySelectorAll('video');for(var i=0;i<m.length;i++){var x=m[i];if(x!==t&&!x.paused&&!x.ended){try{orig.call(x);}catch(_){}}}}catch(_){}},true);
                    |window.__avPgAllow=function(ms){G.allowUntil=Date.now()+(ms||2000);};window.__avPgDeny=function(){G.allowUntil=0;G.user=0;};
                    |window.__avPgOn=function(on){var v=on?1:0;if(v&&!G.on){G.swallowed=0;G.allowed=0;G.top='';}G.on=v;wrap(!!v);kids({__avpg:v});return v;};
                    |window.__avPgStats=function(){return {on:G.on,swallowed:G.swallowed,allowed:G.allowed,top:G.top};};
                    |window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object'||!('__avpg' in d))return;if(window.top===window||e.source!==window.parent)return;window.__avPgOn(d.__avpg);},false);})();(function(){try{var best=null,a=-1,__fr=Date.now()-(window.__avPipPickAt||0)<20000,__pk=__fr&&window.__avPipPick&&window.__avPipPick.isConnected&&window.__avPipPick.tagName==='VIDEO'?window.__avPipPick:null,__pf=__fr&&!__pk&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected?window.__avPipPickFrame:null;if(__pk)best=__pk;else if(!__pf)document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;best=x;}});
                    |if(!best&&__pf){best=__pf;window.__avPipFrame=__pf;}else if(!best){var fr=null,fa=0;document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();var s=r.width*r.height;if(s>fa){fa=s;fr=f;}});if(!fr||fa<4000)return 'none';best=fr;window.__avPipFrame=fr;}
                    |else window.__avPipEl=best;var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';(document.head||document.documentElement).appendChild(st);}
                    |st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+
                    |'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+
                    |'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';
                    |best.classList.add('__avpipv');var p=best.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}
                    |window.__avPipFollowOn=1;window.__avPipMoves=0;if(!window.__avPipFollowSet){window.__avPipFollowSet=1;var mt=0;
                    |window.__avPipFollow=function(v,why){try{if(!window.__avPipFollowOn||!v||v.tagName!=='VIDEO'||v===window.__avPipEl||!v.isConnected||window.__avPipOv)return 0;var n=Date.now();if((window.__avPipMoves||0)>=12||n-mt<400)return 0;mt=n;window.__avPipMoves=(window.__avPipMoves||0)+1;
                    |document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});
                    |v.classList.add('__avpipv');var p=v.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}window.__avPipEl=v;return 1;}catch(e){return 0;}};
                    |document.addEventListener('playing',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!window.__avPipFollowOn||window.__avPipFrame)return;var c=window.__avPipEl;if(c&&c.tagName!=='VIDEO')return;
                    |if(c&&c.isConnected&&!c.paused&&!c.ended&&(v.muted&&!c.muted))return;window.__avPipFollow(v,'playing');},true);}
                    |if(best.tagName==='IFRAME'){try{best.contentWindow.postMessage({__avpip:'on'},'*');}catch(e){}window.__avPipAutoNext=1;return 'frame';}
                    |window.__avPipUserPause=0;window.__avPipAutoNext=1;return 'ok';}catch(e){return 'err';}})();window.__avPgOn&&window.__avPgOn(1);""".trimMargin()
                else """(function(){try{window.__avPipFollowOn=0;window.__avPipAutoNext=0;try{if(window.__avPgOn)window.__avPgOn(0);}catch(e){}try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage({__avpip:'off'},'*');}catch(e){}window.__avPipFrame=null;var st=document.getElementById('__avpip');if(st)st.remove();
                    |document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});
                    |document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});window.__avPipEl=null;return 'ok';}catch(e){return 'err';}})();""".trimMargin(),
                null) } catch (_: Throwable) {}
        }
    }




    /** Samples the tab's video position and frame counts ([PIP_QUALITY_JS]); null when there is no view or video. */
    fun pipQuality(tabId: String, cb: (PipPolicy.Probe?) -> Unit) {
        // The callback runs synchronously with null when the tab has no view. Otherwise it gets
        // the parsed probe, stamped with the current uptime, once the page answers, or null if the
        // call throws.
        val wv = entries[tabId]?.webView ?: return cb(null)
        runCatching {
            wv.evaluateJavascript(PIP_QUALITY_JS) { raw ->
                cb(PipPolicy.parse(decodeJsString(raw), SystemClock.uptimeMillis()))
            }
        }.onFailure { cb(null) }
    }

    /** The page's keep-playing statistics (window.__avKeepStats of [PIP_KEEP_JS]) as JSON; blank when absent. */
    fun pipKeepStats(tabId: String, cb: (String) -> Unit) {
        // Answers "" at once for a missing tab or a throwing call, and otherwise the decoded page
        // result.
        val wv = entries[tabId]?.webView ?: return cb("")
        runCatching {
            wv.evaluateJavascript("(function(){try{return window.__avKeepStats?window.__avKeepStats():'';}catch(e){return '';}})()") { raw ->
                cb(decodeJsString(raw))
            }
        }.onFailure { cb("") }
    }

    /**
     * Puts the keep-playing script in hold mode with no seek target and no time window, then
     * waives the renderer priority and records that in priorityWaived so refreshPriority stays
     * consistent.
     */
    fun pipPausePage(tabId: String) {
        val wv = entries[tabId]?.webView ?: return
        runCatching { wv.evaluateJavascript(pipKeepJs("hold", -1L, 0L), null) }
        runCatching {
            wv.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, true,
            )
            priorityWaived[tabId] = true
        }
    }

    /**
     * Resumes the page's player, seeking to posMs when it is not negative and playing when playing
     * is true. Removing the stored flag makes refreshPriority send the correct priority again
     * whatever it was before.
     */
    fun pipResumePage(tabId: String, posMs: Long, playing: Boolean) {
        runCatching {
            entries[tabId]?.webView?.evaluateJavascript(
                pipResumePageJs(posMs, playing), null,
            )
        }
        priorityWaived.remove(tabId)
        runCatching { refreshPriority() }
    }

    // Closes a pop-up tab the user did not open when the nav policy judges it an ad;
    // if the pop-up pointed at a file, that file is handed to the downloader instead.
    private fun closeIfAdPopup(e: Entry, url: String): Boolean {
        // Tabs the user opened are never closed, and a tab without an opener is not treated as a
        // popup.
        if (vm.isUserOpenedTab(e.tabId)) return false
        val openerId = vm.popupOpenerOf(e.tabId) ?: return false
        // NavPolicy judges from the URL, whether the shield is on for the opener's page (the popup
        // URL stands in when the opener has none), the popup's age, whether it committed, the
        // opener's fresh tap URLs and URL, and whether a URL was already kept.
        if (!NavPolicy.closeAdPopup(
                url,
                vm.shieldActiveFor(vm.tabUrl(openerId).ifBlank { url }),
                SystemClock.uptimeMillis() - e.createdAt,
                e.committedOnce,
                tapUrlsOf(openerId),
                vm.tabUrl(openerId),
                e.popupFirstKept,
            )
        ) {
            // Once one URL has been kept, later checks of this popup are told so.
            e.popupFirstKept = true
            return false
        }
        // The block counts against the opener. Closing is posted, so it happens after this
        // callback returns.
        runCatching { Shield.onPopupBlocked(openerId) }
        vm.incrementBlocked()
        main.post {
            runCatching {
                vm.closePopupTab(e.tabId)
                vm.softStatus("Shield closed an ad pop-up")
            }
        }
        // For a URL outside the known ad networks, a daemon thread checks whether the popup
        // pointed at a file; a hit goes to the downloader on the main thread. The time since the
        // opener was touched is taken now, not when the probe finishes.
        if (!NavPolicy.isKnownAdNetwork(url)) {
            val openerUrl = vm.tabUrl(openerId).takeIf { it.startsWith("http") }
            val sinceGesture = entries[openerId]?.let { msSinceTouch(it) } ?: Long.MAX_VALUE
            val thread = Thread {
                val hit = runCatching { DownloadAnyway.probeFile(url, openerUrl) }.getOrNull()
                    ?: return@Thread
                main.post {
                    runCatching { popupFileToDownloader(hit, openerUrl, sinceGesture) }
                }
            }
            thread.isDaemon = true
            thread.name = "popup-file"
            thread.start()
        }
        return true
    }

    /**
     * Puts the file hit through the same harm judgement as page downloads. A non-Ok verdict shows
     * an alert whose continue action starts the download with the trailing true; a null alert
     * starts nothing.
     */
    private fun popupFileToDownloader(hit: DownloadAnyway.FileHit, openerUrl: String?, msSinceGesture: Long) {
        val fileName = URLUtil.guessFileName(hit.url, hit.disposition, hit.mime)
        val verdict = HarmGuard.judgeDownload(hit.url, fileName, openerUrl, msSinceGesture)
        if (verdict !is HarmGuard.DlVerdict.Ok) {
            val alert = HarmGuard.downloadAlert(verdict, fileName, hit.url) {
                vm.onPageDownloadRequest(hit.url, null, hit.disposition, hit.mime, hit.length, openerUrl, true)
            }
            if (alert != null) HarmGuard.show(alert)
            return
        }
        vm.onPageDownloadRequest(hit.url, null, hit.disposition, hit.mime, hit.length, openerUrl)
    }

    // Loads url and marks it so the back history is cleared once it commits (within 20 s).
    fun loadEscaping(tabId: String, url: String) {
        // Without a live view the URL goes through the view model's normal navigation, and no
        // history clearing is prepared.
        val entry = entries[tabId] ?: run {
            vm.navigateTo(url)
            return
        }
        entry.clearHistoryFor = url
        // The deadline is the current uptime plus 20,000 ms, stored beside the URL.
        entry.clearHistoryUntil = SystemClock.uptimeMillis() + 20_000L
        runCatching { entry.webView.loadUrl(url) }
    }

    /**
     * Each view is resumed separately; one failure does not stop the rest.
     */
    fun resumeAll() {
        for (entry in entries.values) {
            runCatching { entry.webView.onResume() }
        }
    }

    /**
     * Applies block to every live WebView, swallowing each failure separately.
     */
    fun applyToAll(block: (WebView) -> Unit) {
        for (entry in entries.values) {
            runCatching { block(entry.webView) }
        }
    }

    /**
     * Always posted, so callers on any thread are safe and commands run in order on the main
     * thread.
     */
    fun dispatch(tabId: String, cmd: WebCommand) {
        main.post {
            try {
                // Only a load may create a WebView; every other command needs one that already
                // exists.
                val view = if (cmd is WebCommand.LoadUrl) {
                    obtain(tabId, vm.pendingScrollFor(tabId))
                } else {
                    peek(tabId)
                }
                if (view == null) {
                    // A back command on the active tab without a view tells the view model it
                    // cannot go back; other commands are dropped quietly.
                    if (cmd is WebCommand.GoBack && tabId == vm.state.value.activeTabId) {
                        vm.onCannotGoBack()
                    }
                    return@post
                }
                // Refreshes the LRU stamp so a tab that receives commands is not evicted first.
                touch(tabId)
                WebCommandExecutor.execute(vm, this, tabId, view, cmd)
            } catch (t: Throwable) {
                // Failures are logged under the command's class name instead of reaching the
                // caller.
                CrashLog.record(app, "dispatch " + cmd.javaClass.simpleName, t)
            }
        }
    }

    // Hosts on the autoplay list may start media without a user gesture.
    internal fun applyAutoplayPolicy(view: WebView?, url: String) {
        // A host on VIDEO_AUTOPLAY_HOSTS, or any subdomain of one, may autoplay. Example:
        // m.youtube.com ends with ".youtube.com", so the gesture requirement is lifted; any other
        // host sets it again. The setting is written only when it differs.
        val host = FilterEngine.hostOf(url.lowercase(Locale.ROOT))
        val autoplay = VIDEO_AUTOPLAY_HOSTS.any { host == it || host.endsWith(".$it") }
        runCatching {
            if (view != null && view.settings.mediaPlaybackRequiresUserGesture == autoplay) {
                view.settings.mediaPlaybackRequiresUserGesture = !autoplay
            }
        }
    }

    fun detectorOf(tabId: String): MediaDetector? = entries[tabId]?.detector

    /**
     * then runs once on each path: immediately for a missing view, after the probe result, or when
     * the evaluation throws. The detector scrape is injected before the probe, and a blank result
     * is not reported.
     */
    fun probeMainVideoThen(tabId: String, then: () -> Unit) {
        val wv = peek(tabId) ?: run { then(); return }
        runCatching { entries[tabId]?.detector?.injectScrape(wv) }
        runCatching {
            wv.evaluateJavascript(MAIN_VIDEO_PROBE_JS) { raw ->
                runCatching {
                    val json = decodeJsString(raw)
                    if (json.isNotBlank()) vm.onMainVideoProbe(tabId, json)
                }
                then()
            }
        }.onFailure { then() }
    }

    /**
     * Fire-and-forget form of the probe; a blank result is dropped.
     */
    fun probeMainVideo(tabId: String) {
        val wv = peek(tabId) ?: return
        runCatching {
            wv.evaluateJavascript(MAIN_VIDEO_PROBE_JS) { raw ->
                val json = decodeJsString(raw)
                if (json.isNotBlank()) vm.onMainVideoProbe(tabId, json)
            }
        }
    }

    /**
     * Schedules main-video probes at 600, 2,200, 5,000 and 9,000 ms after a page finishes, once
     * per URL. Bumping probeGen cancels any earlier schedule still pending, and onPageStarted
     * bumps it again for the next page.
     */
    private fun scheduleProbes(entry: Entry, url: String) {
        val v = entry.webView
        if (url == entry.probedUrl) return
        entry.probedUrl = url
        entry.probeGen++
        val gen = entry.probeGen
        for (delay in listOf(600L, 2200L, 5000L, 9000L)) {
            v.postDelayed({
                val still = entries[entry.tabId]
                // A probe runs only while the same view still serves the tab and no newer schedule
                // has started.
                if (still?.webView == v && entry.probeGen == gen) {

                    // Background tabs skip a probe; a tab that becomes active later still gets the
                    // remaining delays.
                    if (vm.state.value.activeTabId != entry.tabId) return@postDelayed

                    val mv = vm.state.value.mainVideo
                    // After the first probe, later ones stop once a main video with sources is
                    // known for this page URL.
                    if (delay > 600L && mv != null && mv.pageUrl == url &&
                        mv.sources.isNotEmpty()) {
                        return@postDelayed
                    }
                    val start = System.nanoTime()
                    runCatching { entry.detector?.injectScrape(v) }
                    try {
                        probeMainVideo(entry.tabId)
                    } finally {
                        val ms = (System.nanoTime() - start) / 1_000_000
                        // Probes taking 16 ms or more are reported to Perf.
                        if (ms >= 16L) Perf.report("probe main video", ms)
                    }
                }
            }, delay)
        }
    }

    /**
     * custom is not read; the sink depends only on the tab's view and whether its page is YouTube.
     */
    private fun fullscreenZoomSink(wv: WebView, custom: View): FullscreenZoom.Sink {
        val gestures = WebVideoGestures
        val youTube = MediaPolicy.isYouTube(runCatching { wv.url }.getOrNull())
        // YouTube's own player takes double taps (seek), so the sink leaves them to the page there.
        return FullscreenZoomSink(youTube, wv, gestures)
    }

    /**
     * Stops the load and shows the Safe-mode block page as data based at about:blank, then posts a
     * short status.
     */
    private fun showSafeBlocked(view: WebView?, url: String) {
        runCatching {
            view?.stopLoading()
            view?.loadDataWithBaseURL("about:blank", SafeGuard.blockedHtml(url), "text/html", "utf-8", null)
        }
        runCatching { vm.softStatus("Blocked by Safe mode") }
    }


    // Reloads a page once when it stalls at low progress for 25 s, or when it
    // finishes loading with an empty body.
    private fun stallWatch(e: Entry, view: WebView?, p: Int) {
        // Called with every progress update of the tab.
        if (view == null) return
        val tabId = e.tabId
        stallProg[tabId] = p
        val url = runCatching { view.url }.getOrNull() ?: ""
        // Non-http pages, active challenges and captcha pages are never reloaded by this watch.
        if (!url.startsWith("http") ||
            vm.state.value.challengeActive ||
            WebViewRecoveryPolicy.isGoogleCaptchaOrSorryUrl(url)
        ) return
        val gen = e.probeGen
        // Example: progress 10 arms a 25 s check for this load. If progress is still at most 15
        // then, the URL is unchanged and was not retried before, the page is reloaded once. A new
        // page bumps probeGen, which cancels the check.
        if (p in 1..15 && stallArmed[tabId] != gen) {
            stallArmed[tabId] = gen
            main.postDelayed({
                runCatching {
                    if (e.probeGen != gen) return@postDelayed
                    if ((stallProg[tabId] ?: 100) <= 15 &&
                        view.url == url && stallRetried.add(url)
                    ) {
                        view.reload()
                        vm.softStatus("Slow page — retrying once")
                    }
                }
            }, 25_000)
        }
        // At 100 %, a check 3 s later adds the body's visible text length to its count of images,
        // videos, canvases, iframes, SVGs and inputs; only a total of 0 reloads, once per URL.
        if (p == 100) {
            main.postDelayed({
                runCatching {
                    if (e.probeGen != gen || view.url != url ||
                        url in stallRetried) return@postDelayed
                    view.evaluateJavascript(
                        "(function(){var b=document.body;if(!b)return 1;return " +
                        "(b.innerText||'').trim().length+" +
                        "b.querySelectorAll('img,video,canvas,iframe,svg,input').length;})()"
                    ) { res ->
                        runCatching {
                            // An unreadable result counts as 1, so it never causes a reload.
                            val meaningful = res?.trim()?.toString()?.toIntOrNull() ?: 1
                            if (meaningful == 0 && e.probeGen == gen &&
                                view.url == url && stallRetried.add(url)
                            ) view.reload()
                        }
                    }
                }
            }, 3_000)
        }
    }
    /**
     * The listener returns true when the long press was handled here, which stops the WebView's
     * own long-press handling.
     */
    private fun installImageLongPress(entry: Entry) {
        entry.webView.setOnLongClickListener { v ->
            // While page rotation is on, a long-press only pokes it.
            if (PageRotate.on) { PageRotate.poke(); return@setOnLongClickListener true }
            runCatching {
                val w = v as WebView
                val hit = w.hitTestResult
                when (hit.type) {
                    // Only http(s) and data:image sources are reported; anything else returns
                    // false so the WebView handles the press.
                    WebView.HitTestResult.IMAGE_TYPE -> {
                        val src = hit.extra.orEmpty()
                        if (src.startsWith("http") || src.startsWith("data:image")) {
                            vm.onImageLongPress(entry.tabId, src, w.url.orEmpty())
                            true
                        } else false
                    }
                    // Links to http(s), data: or blob: targets go to the link menu with the page
                    // URL.
                    WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                        val href = hit.extra.orEmpty()
                        if (href.startsWith("http") || href.startsWith("data:") ||
                            href.startsWith("blob:")
                        ) {
                            vm.onLinkLongPress(href, w.url.orEmpty())
                            true
                        } else false
                    }
                    // The image URL arrives asynchronously in requestImageRef's message on the
                    // main looper. True is returned now so the press is consumed, and the hit's
                    // extra stands in when the message has no URL.
                    WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                        // Linked image: ask WebView for the image URL, falling back to the hit's extra.
                        val h = Handler(Looper.getMainLooper()) { msg ->
                            val murl = msg.data?.getString("url").orEmpty().ifBlank { hit.extra.orEmpty() }
                            if (murl.startsWith("http") || murl.startsWith("data:image")) {
                                vm.onImageLongPress(entry.tabId, murl, w.url.orEmpty())
                            }
                            true
                        }
                        w.requestImageRef(h.obtainMessage())
                        true
                    }
                    else -> pageImageAt(entry, w)        // anything else: ask the page for the image under the last touch
                }
            }.getOrDefault(false)
        }
    }

    /** Asks the page, by script, for an image URL under the last touch-down point and reports it as an
     *  image long-press when it is http(s) or data:image. Returns whether the page is on a Bing or
     *  Microsoft host. */
    private fun pageImageAt(entry: Entry, v: WebView): Boolean {
        // The touch-down point recorded by installGestures, in CSS pixels; -1 means no touch was
        // seen, so no script runs.
        val x = entry.lastDownX; val y = entry.lastDownY
        if (x < 0f || y < 0f) return false
        // For up to 12 elements under the point, tries in turn: an ancestor link carrying JSON in
        // an m attribute (murl, then turl), an IMG source, a CSS background image, and an inner
        // image of an element narrower than 90 % of the viewport.
        val js = "(function(x,y){try{var es=document.elementsFromPoint(x,y);for(var i=0;i<es.length&&i<12;i++){var e=es[i];" +
            "var a=e.closest&&e.closest('a.iusc,[m]');if(a){try{var m=JSON.parse(a.getAttribute('m')||'{}');if(m.murl)return m.murl;if(m.turl)return m.turl;}catch(_){}}" +
            "if(e.tagName==='IMG'){var u=e.currentSrc||e.src||e.getAttribute('data-src')||'';if(/^(https?:|data:image)/.test(u))return u;}" +
            "var bg=getComputedStyle(e).backgroundImage||'';var mm=bg.match(/url\\([\"']?([^\"')]+)/);if(mm&&/^(https?:|data:image)/.test(mm[1]))return mm[1];" +
            "var im=e.querySelector&&e.querySelector('img');if(im&&e.getBoundingClientRect().width<innerWidth*0.9){var u2=im.currentSrc||im.src||'';if(/^https?:/.test(u2))return u2;}" +
            "}}catch(_){}return '';})($x,$y)"
        // Bing and related Microsoft hosts.
        val isBing = Regex("(^|\\.)(bing|microsoft|msn|live)\\.(com|net)").containsMatchIn(
            Uri.parse(v.url.orEmpty()).host.orEmpty()
        )
        // The raw result is stripped of quotes and its escaped & and / are restored; only http(s)
        // and data:image results are reported.
        v.evaluateJavascript(js) { raw ->
            val murl = ((raw ?: "").trim('"').replace("\\u0026", "&").replace("\\/", "/"))
            if (murl.startsWith("http") || murl.startsWith("data:image")) {
                runCatching { vm.onImageLongPress(entry.tabId, murl, v.url.orEmpty()) }
            }
        }
        // The listener returns this value, so the long press counts as handled only on Bing and
        // related Microsoft hosts, while the script result is reported on any host.
        return isBing
    }

    /** Shows the alert for a blocked dangerous site; leaving it goes back in the tab. */
    private fun harmAlert(url: String, kind: HarmGuard.Kind) = HarmGuard.show(HarmGuard.Alert(
        title = "Dangerous site blocked",
        message = "${HarmGuard.host(url)} is listed for ${kind.label}. " +
            "Norletia did not open it, so nothing from it reached your device.",
        url = url,
        kind = kind,
        onBack = { runCatching { vm.goBack() } },
        onProceed = HarmAllowAction(HarmGuard, url, this),
    ))

    /** Runs every download of the tab through the harm check before it starts. */
    private fun installDownloadListener(entry: Entry) {
        // Every page download goes through HarmGuard.judgeDownload with a referrer and the time
        // since the last real input.
        val w = entry.webView
        runCatching {
            w.setDownloadListener { url, ua, cd, mime, len ->
                runCatching {
                    // The detector hears of every download request, whether it is later allowed or
                    // not.
                    entry.detector.onDownloadHint(url, mime, cd)
                    // Referrer: the nearest earlier http page in this tab's history that is not the file itself.
                    val origin: String? = runCatching {
                        val bf = w.copyBackForwardList()
                        val cur = bf.currentIndex
                        val hits = (0..minOf(cur, bf.size - 1)).map { idx ->
                            bf.getItemAtIndex(idx)?.url.orEmpty()
                        }
                        hits.lastOrNull { it.startsWith("http") && it != url }
                    }.getOrNull()
                    // Without one, a popup's opener tab page stands in.
                    val carrierRef: String? =
                        if (origin != null) null
                        else vm.popupOpenerOf(entry.tabId)?.let { op ->
                            vm.tabUrl(op)?.takeIf { it.startsWith("http") }
                        }
                    // The history referrer wins; the popup opener's http page is used only when
                    // the history has none.
                    val refUrl: String? = origin ?: carrierRef

                    // File name guessed from URL, content disposition and MIME type, used both for
                    // judging and in the alert.
                    val safeName = URLUtil.guessFileName(url, cd, mime)

                    // Time since the last real user input, in this tab or the browser UI.
                    val sinceInputMs = minOf(msSinceTouch(entry), vm.msSinceUiNav())
                    // The shorter of the time since touching this tab and the time since UI
                    // navigation counts as the time since input.
                    val judged = HarmGuard.judgeDownload(url.orEmpty(), safeName, origin ?: carrierRef, sinceInputMs)

                    when (judged) {
                        is HarmGuard.DlVerdict.Ok -> {
                            // Start the download; the owner page falls back to the tab's current URL.
                            vm.onDownloadNavigation(entry.tabId, origin)
                            // For an allowed download the owner page is the referrer, falling back
                            // to the tab's current URL.
                            val owner = refUrl ?: runCatching { w.url }.getOrNull()
                            // dispositionFor lets the view model adjust the server's disposition
                            // for this tab before the request.
                            val disp = vm.dispositionFor(entry.tabId, url.orEmpty(), cd)
                            vm.onPageDownloadRequest(url.orEmpty(), ua, disp, mime, len, owner)
                        }
                        else -> {
                            // Show the alert; the download starts only if the user goes on from it.
                            vm.onDownloadNavigation(entry.tabId, origin)
                            val owner = refUrl
                                ?: if (carrierRef == null) runCatching { w.url }.getOrNull() else null
                            val disp = vm.dispositionFor(entry.tabId, url.orEmpty(), cd)
                            // Here the download starts only from the alert's continue action; a
                            // null alert means nothing starts.
                            HarmGuard.downloadAlert(judged, safeName, url.orEmpty()) {
                                vm.onPageDownloadRequest(url.orEmpty(), ua, disp, mime, len, owner)
                            }?.let { HarmGuard.show(it) }
                        }
                    }
                }.onFailure {
                    // Any failure above only shows this toast; no download starts.
                    vm.toast("Download could not start")
                }
            }
        }
    }

    /**
     * Combines a GestureDetector for taps with a touch listener that records the last touch point
     * and time.
     */
    private fun installGestures(entry: Entry) {
        val w = entry.webView
        runCatching {
            val det = GestureDetector(app, object : GestureDetector.SimpleOnGestureListener() {
                // Single tap: reel chrome, nav reveal or leaving fullscreen; double tap: fullscreen toggle.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // The return@runCatching values are discarded; only the fullscreen exit path
                    // returns true, and every other path reports the tap as not consumed.
                    runCatching {
                        val s = vm.state.value
                        // Block-area mode: taps are not for fullscreen handling.
                        if (s.blockAreaMode) return@runCatching false
                        // HoloViewer already handled this tap.
                        if (HoloViewer.ownsRecentTap()) return@runCatching false
                        // On a reel page in the active tab, the tap goes to the reel chrome.
                        if (!s.showHome && !s.showNorletiaResults && s.activeTabId == entry.tabId &&
                            AppChrome.reelFor(entry.tabId, vm.tabUrl(entry.tabId))) {
                            // On a reel page in the active tab, the tap goes to the reel controls.
                            AppChrome.reelTap(); return@runCatching false
                        }
                        // Auto Full-Screen: a tap reveals the hidden nav instead.
                        if (!s.showHome && !s.showNorletiaResults && !s.virtualMouse &&
                            AppChrome.tapReveals(AppChrome.autoFullOn, s.fullScreen, InputGuard.typing())) {
                            // With auto full-screen on, a tap reveals the hidden navigation when
                            // AppChrome says so; the typing state is passed in.
                            AppChrome.reveal(); return@runCatching false
                        }
                        // In fullscreen over a page, with the virtual mouse off, a tap leaves fullscreen.
                        if (s.fullScreen && !s.showHome && !s.showNorletiaResults && !s.virtualMouse) {
                            // In full screen over a page with the virtual mouse off, the tap
                            // leaves full screen and the time is recorded for HoloViewer.
                            vm.toggleFullScreen()
                            // Record when a tap left fullscreen.
                            HoloViewer.tapExitedFullscreenAt =
                                SystemClock.uptimeMillis()
                            return true
                        }
                    }
                    return false
                }

                // A double tap toggles full screen only over a page, with the virtual mouse and
                // block-area mode off and not on a reel. It never consumes the event.
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    runCatching {
                        val s = vm.state.value
                        // Not over home/results, with the virtual mouse, in block-area mode or on a reel.
                        if (!s.showHome && !s.showNorletiaResults && !s.virtualMouse &&
                            !s.blockAreaMode && !AppChrome.reelFor(entry.tabId, vm.tabUrl(entry.tabId))) vm.toggleFullScreen()
                    }
                    return false
                }
            })
            // The touch listener always returns false, so the WebView still receives every event.
            w.setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    try {
                        // Touch-down point in CSS pixels, read by pageImageAt.
                        val density = w.resources.displayMetrics.density
                        // Screen pixels divided by density give CSS pixels; at density 2.75, x 550
                        // becomes 200.
                        entry.lastDownX = ev.x / density; entry.lastDownY = ev.y / density
                    } catch (_: Throwable) {}
                }
                // Both down and up count as real input for the popup, download and navigation
                // checks that read lastTouchAt.
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Stamp the tab's last real touch and report the user's intent to the audio focus hub.
                    entry.lastTouchAt = SystemClock.uptimeMillis()
                    AudioFocusHub.userIntent("tab:${entry.tabId}")
                }
                try {
                    // The detector sees every event; its failures are swallowed.
                    det.onTouchEvent(ev)
                } catch (_: Throwable) {}
                // Never consume the touch; the web view still handles it.
                false
            }
        }
    }

    /** Starts the backdrop probe on this web view, cancelling one still pending. */
    private fun startBackdropProbe(v: WebView) {
        // The pending runnable is kept in a view tag, so a second call removes the first before it
        // runs.
        v.getTag(R.id.tag_backdrop_probe)?.let { (it as? Runnable)?.let(v::removeCallbacks) }
        val r = object : Runnable {
            override fun run() {
                // BackdropProbe does the sampling work on the view.
                BackdropProbe(v).run()
            }
        }
        v.setTag(R.id.tag_backdrop_probe, r)
        v.post(r)
    }

    /**
     * Chrome client for one tab; it holds the Entry so each callback knows its tab without a
     * lookup.
     */
    internal inner class TabChromeClient(val entry: Entry) : WebChromeClient() {
        val tabId get() = entry.tabId
        /**
         * Stall watching receives every update before the view model gets the progress.
         */
        override fun onProgressChanged(v: WebView?, newProgress: Int) {
            // Watch for a stalled load.
            try { stallWatch(entry, v, newProgress) } catch (_: Throwable) { /* ignore */ }
            try {
                vm.onProgress(tabId, newProgress)
                // Only 40, 60 and 80 pass, being within 40..95 and multiples of 20; 50 and 100 are
                // skipped.
                if (newProgress !in 40..95 || newProgress % 20 != 0) return
                // Scrape media from the active tab every 20% of progress, unless a challenge is showing.
                if (vm.state.value.activeTabId != tabId || vm.state.value.challengeActive) return
                entry.detector.injectScrape(v ?: return)
            } catch (_: Throwable) { /* ignore — progress is advisory */ }
        }

        /**
         * In Safe mode, a page with an adult title is blocked unless SafeSearch would rewrite its
         * URL or its host belongs to a listed search engine. A blocked page does not report its
         * title.
         */
        override fun onReceivedTitle(v: WebView?, title: String?) {
            val url = try { v?.url } catch (_: Throwable) { null } ?: ""
            try {
                // Safe mode: block pages with adult titles, except on search engines.
                if (vm.state.value.safeMode && SafeGuard.titleIsAdult(title)
                    && SafeGuard.safeSearch(url) == url
                    && !"(^|\\.)(google|bing|duckduckgo|yahoo|brave|yandex)\\.".toRegex()
                        .containsMatchIn(SafeGuard.host(url))
                ) showSafeBlocked(v, url)
                else vm.onTitle(tabId, url, title)
            } catch (_: Throwable) { /* ignore */ }
        }

        override fun onReceivedIcon(v: WebView?, icon: Bitmap?) {
            if (icon == null) return
            try {
                // Downscale to a 32px PNG, base64-encoded.
                val scaled = Bitmap.createScaledBitmap(icon, 32, 32, true)
                val bos = ByteArrayOutputStream()
                // The quality argument does not matter for PNG, which is lossless.
                scaled.compress(Bitmap.CompressFormat.PNG, 90, bos)
                val b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
                // Icons whose base64 text reaches 12,000 characters, about 9,000 bytes, are
                // dropped.
                if (b64.length < 12_000) vm.onFavicon(tabId, b64)
            } catch (_: Throwable) { /* ignore — best effort */ }
        }

        // In-app picker when available, otherwise the activity's system chooser.
        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // Stamps, in wall-clock time, when a chooser was opened.
            BrowserViewModel.pickerAt = System.currentTimeMillis()
            // In-app picker for non-capture requests when it is enabled.
            if (filePathCallback != null && fileChooserParams?.isCaptureEnabled != true && com.norletia.pro.filedrop.FileDrop.inAppPicker) {
                com.norletia.pro.filedrop.FileDrop.ask(com.norletia.pro.filedrop.FileDrop.PickRequest(
                    com.norletia.pro.filedrop.FileDrop.acceptTokens(
                        fileChooserParams?.acceptTypes),
                    fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                    { uris -> filePathCallback.onReceiveValue(uris) }))
                return true
            }
            // The activity bridge owns final intent parsing/cancellation.
            val bridge = activityBridge ?: return false
            return try {
                // A generic openable-content intent stands in when the params give none.
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                val ok = bridge.launchFileChooser(intent) { uris -> filePathCallback?.onReceiveValue(uris) }
                // When the chooser cannot be launched, the page gets null at once, so its file
                // input is not left waiting.
                if (!ok) {
                    filePathCallback?.onReceiveValue(null)
                }
                true
            } catch (_: Throwable) {
                filePathCallback?.let { runCatching { it.onReceiveValue(null) } }
                true
            }
        }

        // A transparent default poster, so videos without one draw no placeholder.
        override fun getDefaultVideoPoster(): Bitmap? = transparentPoster

        /**
         * Shows a video's fullscreen view through the activity bridge with a zoom sink and a
         * dismissal callback, then pads the page below the status bar.
         */
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            val bridge = activityBridge
            // Without a view or a bridge, the WebView is told right away that the view is hidden.
            if (view == null || bridge == null) {
                callback?.let { runCatching { it.onCustomViewHidden() } }
                return
            }
            try {
                bridge.showCustomView(
                    view,
                    fullscreenZoomSink(entry.webView, view),
                    {
                        // The dismissal callback clears ownership only if this tab still owns
                        // fullscreen, then tells the WebView.
                        if (fullscreenTabId == tabId) fullscreenTabId = null
                        try { callback?.onCustomViewHidden() } catch (_: Throwable) {}
                    },
                )
                // Set only after showCustomView returned; if it throws, the owner stays unchanged.
                fullscreenTabId = tabId
            } catch (_: Throwable) { /* best effort */ }

            // Pad fullscreen content and top player controls below the status bar.
            try {
                val dm = view.resources.displayMetrics
                val d = dm.density
                val argv = view.resources.getIdentifier("status_bar_height", "dimen", "android")
                // Padding in CSS pixels is the status-bar height divided by density plus 12, at
                // least 32. Example: 72 px at density 3 gives 36; with no status-bar resource it
                // is 12, raised to 32.
                val padCssPx = maxOf(32, ((if (argv > 0) view.resources.getDimensionPixelSize(argv) else 0) / d).toInt() + 12)
                val js = "(function(){var t=" + padCssPx + ",s=document.getElementById('nxt-safe')||document.createElement('style');" +
                    "s.id='nxt-safe';s.textContent=':fullscreen,:-webkit-full-screen{padding-top:'+t+'px!important;padding-bottom:16px!important;" +
                    "box-sizing:border-box!important}'+'.player-controls-top,.ytp-chrome-top,.ytm-player-controls-top,[class*=\"top-controls\"],[class*=\"controls-top\"],[class*=\"TopBar\"]{" +
                    "top:'+t+'px!important;margin-top:0!important}';(document.head||document.documentElement).appendChild(s);})();"
                // The style is added 150 ms later, after the page has entered fullscreen.
                entry.webView.postDelayed({
                    try { entry.webView.evaluateJavascript(js, null) } catch (_: Throwable) {}
                }, 150)
            } catch (_: Throwable) { /* best-effort */ }
        }

        // Restore inline playback after fullscreen exit.
        override fun onHideCustomView() {
            // Ownership is cleared only for this tab before the bridge is asked to hide.
            if (fullscreenTabId == tabId) fullscreenTabId = null
            try {
                activityBridge?.hideCustomView()
            } catch (_: Throwable) { /* best effort */ }
        }

        // Forward WebRTC permission requests to the OTT rules or the per-request sheet.
        override fun onPermissionRequest(request: PermissionRequest?) {
            request ?: return
            // A matching OTT rule pre-grants its resources; everything else asks the user.
            val autoGrant = try { OttHub.autoGrant(request.origin?.host, request.resources) } catch (_: Throwable) { null }
            if (autoGrant != null) {
                // Granted on the main thread.
                main.post { try { request.grant(autoGrant) } catch (_: Throwable) {} }
                return
            }
            // Anything not pre-granted goes to the view model's permission sheet.
            main.post { vm.onSitePermissionRequest(tabId, request) }
        }

        // The page withdrew the request — drop our sheet instead of granting late.
        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            // The view model drops the matching sheet instead of granting late.
            main.post { vm.onSitePermissionCanceled(request) }
        }

        // Geolocation is always denied.
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // Denied and not retained, so every page asks again and gets the same answer.
            try { callback?.invoke(origin, false, false) } catch (_: Throwable) {}
            vm.softStatus("Location access is not available in NxT PrO")
        }

        // Handle window.open / target=_blank by attaching a NEW tab via resultMsg.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Shield off: plain popup policy; shield on: also consider allowed sites and recent overlay taps.
            val shieldOff = try { !vm.shieldActiveFor(vm.tabUrl(tabId)) } catch (_: Throwable) { false }
            // With the shield off, only the gesture and time since touch count; with it on, the
            // allowed-host list and time since the last overlay tap count too.
            val allowed = if (shieldOff) NavPolicy.allowPopup(isUserGesture, msSinceTouch(entry), false)
            else {
                val o = vm.state.value
                NavPolicy.allowPopup336(
                    isUserGesture, msSinceTouch(entry),
                    NavPolicy.siteAllowed(o.adAllowHosts, vm.tabUrl(tabId)),
                    if (entry.overlayTapAt > 0L) SystemClock.uptimeMillis() - entry.overlayTapAt else Long.MAX_VALUE)
            }
            // A refused popup or a missing message is counted as blocked, and false tells the
            // WebView no window was created.
            if (!allowed || resultMsg == null) {
                // Counted only on the actual block path.
                try { Shield.onPopupBlocked(tabId) } catch (_: Throwable) {}
                return false
            }
            return try {
                // A message without a transport returns false.
                val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                val newTabId = vm.openPopupTab(tabId)
                // If no view can be made, the popup tab is closed again and false is returned.
                val newWv = obtain(newTabId) ?: run { vm.closePopupTab(newTabId); return false }
                // The new tab's WebView goes back through the transport, and sending the message
                // lets the popup load into it.
                transport.webView = newWv
                resultMsg.sendToTarget()
                true
            } catch (_: Throwable) { false }
        }

        // window.close() from a popup closes its tab.
        override fun onCloseWindow(window: WebView?) {
            // Finds the tab by the identity of its view and posts the close to main.
            try {
                val id = entries.values.firstOrNull { it.webView === window }?.tabId ?: return
                main.post { try { vm.closePopupTab(id) } catch (_: Throwable) {} }
            } catch (_: Throwable) { /* best-effort */ }
        }
    }

    /**
     * Navigation client for one tab; it also runs the request interceptor, which the WebView calls
     * on a background thread.
     */
    internal inner class TabClient(val entry: Entry) : WebViewClient() {
        private val tabId get() = entry.tabId
        /**
         * Read fresh on every use, since the active tab can change at any time.
         */
        private val isActive: Boolean get() = vm.state.value.activeTabId == tabId
        // Tor load retries for the current target URL.
        private var torTries = 0
        /**
         * torTries counts scheduled Tor retries for torTriesUrl; a new failing URL resets the
         * count.
         */
        private var torTriesUrl = ""

        /**
         * Resets per-page state, applies desktop identity and cache policy, and injects page
         * scripts. probeGen is bumped first, so probes, stall checks and blank checks of the
         * previous page stand down.
         */
        override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
            Log.i("AvTTFP", "started " + url)
            try { NavTiming.pageStarted(tabId, url.orEmpty()) } catch (_: Throwable) {}
            try { VideoFab.onPageStarted(tabId) } catch (_: Throwable) {}
            try {
                entry.detector.clear()
                entry.probeGen++   // fresh page → any in-flight probe stands down
                entry.probedUrl = ""
                // A null URL stops here, after the reset.
                if (url == null) return
                entry.detector.pageUrl = url
                try { Containers.onPageUrl(tabId, url) } catch (_: Throwable) {}
                // docUrl and docAt follow only http pages; hop detection in overrideInner compares
                // against them.
                if (url.startsWith("http")) { entry.docUrl = url; entry.docAt = SystemClock.uptimeMillis() }
                val sameCompatibilityDocument = url == entry.lastMainUrl
                entry.lastMainUrl = url
                // The retry count survives a restart of the same URL, so handleMainFrameError's
                // single retry is not repeated; challenges never reset it.
                if (!sameCompatibilityDocument && !WebViewRecoveryPolicy.isSecurityChallengeUrl(url) && !vm.state.value.challengeActive) entry.retryCount = 0
                // Recomputed on every start; a challenge page is exempt from Shield and from
                // cache-first.
                entry.challenge = WebViewRecoveryPolicy.isSecurityChallengeUrl(url)
                try {
                    // Any non-file page loses file access, even if something turned it on.
                    if (!url.startsWith("file://") && v != null && v.settings?.allowFileAccess == true) {
                        v.settings.allowFileAccess = false // web pages never get file access
                    }
                } catch (_: Throwable) { /* ignore */ }
                applyAutoplayPolicy(v, url)
                // Apply the desktop identity before first paint; reload once if it changed.
                if (v != null && url.startsWith("http")) {
                    // Desktop identity is applied before first paint. If applying changed it, the
                    // URL loads again once, subject to the last main request's method and the time
                    // since the previous identity reload.
                    val want = DesktopSites.wants(v.context, url, vm.state.value.desktopMode)
                    if (DesktopSites.applyIfNeeded(v, want)) {
                        val now = SystemClock.uptimeMillis()
                        if (DesktopSites.shouldReload(entry.lastMainMethod, now - entry.identityReloadAt)) {
                            entry.identityReloadAt = now
                            v.stopLoading()
                            v.loadUrl(url)
                            // Returning here skips the rest; the new load fires its own
                            // onPageStarted.
                            return // new navigation will fire its own onPageStarted
                        }
                    }
                }
                vm.onPageStarted(tabId, url)
                try { AppChrome.onPageStarted(tabId, url) } catch (_: Throwable) {}
                maybeRestoreScripts(entry, url)
                // An ad popup is stopped here and nothing else runs.
                if (closeIfAdPopup(entry, url)) { try { v?.stopLoading() } catch (_: Throwable) {}; return }
                // Inject page scripts early unless already injected at start or the host is clean.
                try {
                    // Page scripts are evaluated late only when the background guard did not go in
                    // at document start and the site is not clean.
                    if (!entry.bgScriptAtStart && !isClean(url)){
                        v?.evaluateJavascript(BackgroundMedia.PAGE_JS, null)
                        v?.evaluateJavascript(ClickShield.JS, null)
                        v?.evaluateJavascript(Scriptlets.JS, null)
                        v?.evaluateJavascript(Scriptlets.COSMETIC_JS, null)
                    }
                } catch (_: Throwable) { /* best-effort */ }
                // Shield learns of every main-frame start.
                Shield.onMainFrame(tabId, url)
                // Only the active tab's new page is signalled to Data Saver.
                if (isActive) com.norletia.pro.datasaver.DataSaver.onNewPage()
                // Cache mode per page: prefer cache in extreme data-saver mode, except on challenges.
                val ndc = com.norletia.pro.datasaver.DataSaver.modeFor(com.norletia.pro.shield.FilterEngine.hostOf(url.lowercase()))
                // Extreme data saver prefers the cache unless this is a challenge page; the
                // cache-first mode of back navigation is left untouched while active.
                if (!entry.backCache) v?.settings?.cacheMode =
                    if (ndc == com.norletia.pro.datasaver.DataSaverMode.EXTREME && !entry.challenge) WebSettings.LOAD_CACHE_ELSE_NETWORK
                    else WebSettings.LOAD_DEFAULT
            } catch (_: Throwable) { /* ignore */ }
        }


        /** The page finished loading: a pending print, blank-page, media and backdrop probes, firewall check and thumbnail. */
        override fun onPageFinished(view: WebView?, url: String?) {
            // Each step below is guarded separately, so one failure does not stop the rest.
            super.onPageFinished(view, url)
            if (view == null || url == null) return
            try { vm.onMainFrameStopped(tabId) } catch (_: Throwable) {}
            try { vm.recordVisit(tabId, url, view.title.orEmpty()) } catch (_: Throwable) {}
            try { vm.printPending(tabId) } catch (_: Throwable) {}
            try {
                val title = view.title.orEmpty()
                // Only a firewall-block title reaches onFirewallPage.
                if (WebViewRecoveryPolicy.isFirewallBlockTitle(title)) onFirewallPage(entry, url, title)
            } catch (_: Throwable) {}
            try { scheduleProbes(entry, url) } catch (_: Throwable) {}
            try { startBackdropProbe(view) } catch (_: Throwable) {}
            // Re-isolates the page for the floating player when this tab floats.
            try { pipReapply(entry, url) } catch (_: Throwable) {}
            try { thumb(tabId) } catch (_: Throwable) {}
            try { com.norletia.pro.smart.SiteWatch.visit(app, url, isIncognito(tabId), isTor(tabId)) } catch (_: Throwable) {}
            // The hologram viewer's triple-tap script (it guards against a second injection).
            try { if (url.startsWith("http")) view.evaluateJavascript(com.norletia.pro.holo.HoloJs.TAP_JS, null) } catch (_: Throwable) {}
            // A blank-page probe runs 1.5 s later carrying the current probeGen; with the 3.5 s
            // re-check, a blank page can be reported about 5 s after the finish.
            if (url.startsWith("http")) view.postDelayed(TabClientRunnable(this, entry.probeGen, this@TabWebViewManager, view, url), 1500)
        }

        /** The deferred blank-page probe posted by [onPageFinished]. */
        fun runDeferred(probeGen: Int, manager: TabWebViewManager, view: WebView, url: String) =
            probeBlankPage(this, probeGen, manager, view, url)

        /**
         * Stands down when a newer page started or the tab now has a different view; otherwise
         * runs the blank check and hands the result on.
         */
        private fun probeBlankPage(
            client: TabClient,
            probeGen: Int,
            manager: TabWebViewManager,
            view: WebView,
            url: String
        ) {
            try {
                if (client.entry.probeGen != probeGen) return
                if (manager.entries[client.tabId]?.webView !== view) return
                // A page counts as blank only if its body shows no text, no media
                // elements and no background image, and its markup is short.
                // Returns 'blank' or 'ok' (script errors count as 'ok').
                view.evaluateJavascript("(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
                    "if((b.innerText||'').trim().length>0)return 'ok';" +
                    "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object,input,button,select,textarea,picture'))return 'ok';" +
                    "var cs=getComputedStyle(b);if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
                    "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';" +
                    "}catch(e){return 'ok';}})()") { result ->
                    onProbeResult(client, probeGen, view, manager, url, result)
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * A first 'blank' schedules a re-check 3.5 s later; any other verdict ends the chain.
         */
        private fun onProbeResult(
            client: TabClient,
            probeGen: Int,
            view: WebView,
            manager: TabWebViewManager,
            url: String,
            result: String
        ) {
            val verdict = decodeJsString(result)
            // Slow pages may still render later: re-check once after a delay
            // before reporting the page as blank.
            if (verdict == "blank" && client.entry.probeGen == probeGen) {
                view.postDelayed({ recheckProbe(client, probeGen, manager, view, url) }, 3500)
            }
        }

        /**
         * Same guards and the same check as the first probe; only this second verdict is reported.
         */
        private fun recheckProbe(
            client: TabClient,
            probeGen: Int,
            manager: TabWebViewManager,
            view: WebView,
            url: String
        ) {
            try {
                if (client.entry.probeGen != probeGen) return
                if (manager.entries[client.tabId]?.webView !== view) return
                view.evaluateJavascript("(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
                    "if((b.innerText||'').trim().length>0)return 'ok';" +
                    "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object,input,button,select,textarea,picture'))return 'ok';" +
                    "var cs=getComputedStyle(b);if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
                    "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';" +
                    "}catch(e){return 'ok';}})()") { result -> reportBlankPage(client, probeGen, manager, url, result) }
            } catch (_: Throwable) {
            }
        }

        /**
         * Reports only a second 'blank' for the same page generation.
         */
        private fun reportBlankPage(
            client: TabClient,
            probeGen: Int,
            manager: TabWebViewManager,
            url: String,
            result: String
        ) {
            if (decodeJsString(result) == "blank" && client.entry.probeGen == probeGen) {
                manager.vm.onBlankPage(client.tabId, url)
            }
        }

        /**
         * While the active tab shows a challenge, resource loads are kept from the detector; in
         * every other case each URL reaches it.
         */
        override fun onLoadResource(view: WebView?, url: String?) {
            // Resource loads are not fed to the detector while a security
            // challenge is showing on the active tab.
            try {
                if (isActive && vm.state.value.challengeActive) return
                entry.detector.onLoadResource(url)
            } catch (_: Throwable) {
            }
        }

        /**
         * Times the decision; a main-frame load that is not overridden starts a NavTiming record.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val N0 = System.nanoTime()
            try {
                val _om0 = SystemClock.elapsedRealtime()
                val _ov = overrideInner(view, request)
                try {
                    val d2 = SystemClock.elapsedRealtime() - _om0
                    NavTiming.slowHook("override", request?.url?.toString() ?: "", d2)
                    // Main-frame navigations that are not overridden start a timing record.
                    if (!_ov && request != null && request.isForMainFrame) NavTiming.begin(tabId, request.url.toString())
                } catch (_: Throwable) {}
                return _ov
            } finally {
                // Overrides taking 4 ms or more are reported.
                val dt = (System.nanoTime() - N0) / 1_000_000; if (dt >= 4) { Perf.report("shouldOverrideUrlLoading", dt) }
            }
        }

        /**
         * Returns true to cancel the WebView's own load; any exception lets the load proceed.
         */
        private fun overrideInner(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = try { request?.url?.toString() ?: "" } catch (_: Throwable) { return false }
            try {
            // A blank URL, or any challenge load, is left to the WebView.
            if (url.isBlank()) return false
            // Challenge provider loads are never touched.
            if (isActive && vm.state.value.challengeActive ||
                com.norletia.pro.browser.WebViewRecoveryPolicy.isSecurityChallengeUrl(url)) return false
            // Main-frame http(s) checks come first: onion routing, Focus mode, the Tor HTTPS
            // upgrade and store links.
            if (request?.isForMainFrame == true && (url.startsWith("http://") || url.startsWith("https://"))) {
                // .onion from a non-Tor tab opens in a Tor tab.
                if (com.norletia.pro.tor.Tor.isOnion(url) && !isTor(tabId)) {
                    // An onion address in a non-Tor tab opens in a Tor tab, and this load is
                    // cancelled.
                    vm.openOnion(url)
                    return true
                }
                // Focus mode: blocked domains can't be reached.
                if (com.norletia.pro.premium.Focus.blocks(url)) {
                    vm.toast("Focus mode: ${android.net.Uri.parse(url).host} is blocked until the timer ends")
                    return true
                }
                // HTTPS-Only: Tor tab main-frame http is upgraded.
                if (isTor(tabId)) {
                    val upgraded = com.norletia.pro.tor.Tor.httpsOnly(url)
                    // The upgraded URL is loaded instead; an already secure URL passes on.
                    if (upgraded != url) { view?.loadUrl(upgraded); return true }
                }
                // Play Store links are handled by the view model.
                if (vm.playStoreLink(url)) return true
            }
            // Non-web schemes.
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("about:")) {
                // Store links go to the external app handler.
                if (url.startsWith("intent:") || url.startsWith("market:")) {
                    // Intent and market links go to the external handler together with whether the
                    // request had a gesture.
                    vm.onExternalScheme(url, request?.hasGesture() == true)
                    return true
                }
                // Mail, phone, messaging and map links go to the external app handler.
                if (url.startsWith("mailto:") || url.startsWith("tel:") ||
                    url.startsWith("sms:") || url.startsWith("whatsapp:") ||
                    url.startsWith("geo:")) {
                    vm.onExternalScheme(url, request?.hasGesture() == true)
                    return true
                }
                // blob:/data: are page-internal content and load in the WebView.
                if (url.startsWith("blob:") || url.startsWith("data:")) return false
                // Any other well-formed scheme except file:, content: and chrome:
                // is offered to an external app.
                if (!url.startsWith("javascript:") &&
                    Regex("^[a-zA-Z][a-zA-Z0-9+.-]{1,30}:").containsMatchIn(url) &&
                    !url.startsWith("file:") && !url.startsWith("content:") &&
                    !url.startsWith("chrome:")) {
                    // A well-formed scheme of 2 to 31 characters goes to an external app. Example:
                    // "foo:bar" matches; "x:1" does not, and like every other leftover except
                    // javascript: it is cancelled.
                    vm.onExternalScheme(url, request?.hasGesture() == true)
                    return true
                }
                // javascript: loads in the WebView; everything else left is cancelled.
                return !url.startsWith("javascript:")
            }
            // Safe mode: blocked destinations show the blocked page.
            if (vm.state.value.safeMode && com.norletia.pro.privacy.SafeGuard.blocks(url)) {
                // Safe mode checks every frame's URL here, not just the main frame.
                showSafeBlocked(view, url)
                return true
            }
            // Safe mode: main-frame search URLs are rewritten to SafeSearch.
            if (vm.state.value.safeMode && request?.isForMainFrame == true) {
                val forced = com.norletia.pro.privacy.SafeGuard.safeSearch(url)
                // Only main-frame search URLs are rewritten to SafeSearch.
                if (forced != url) { view?.loadUrl(forced); return true }
            }
            val cur = view?.url.orEmpty()
            if (request != null && request.isForMainFrame) {
                val now = android.os.SystemClock.uptimeMillis()
                // The previous main request tells whether this redirect came through a search
                // redirector.
                val prevRequested = entry.lastRequestedMain

                // Search-result redirect links are unwrapped and the target is
                // loaded directly, with the search page as referer.
                if (!request.isRedirect || SerpLinks.isRedirector(prevRequested)) {
                    // A direct load, or a redirect that follows a redirector, is unwrapped; the
                    // target joins the tap URLs and loads with the search page as referer.
                    val unwrapped = SerpLinks.unwrap(url)
                    if (unwrapped != null && unwrapped != url &&
                        (!vm.state.value.safeMode || !SafeGuard.blocks(unwrapped))) {
                        entry.lastRequestedMain = unwrapped
                        entry.tapUrls = entry.tapUrls + unwrapped
                        entry.tapAt = now
                        view?.loadUrl(
                            if (vm.state.value.safeMode) com.norletia.pro.privacy.SafeGuard.safeSearch(unwrapped) else unwrapped,
                            mapOf("Referer" to SerpLinks.refererFor(url)))
                        return true
                    }
                }
                // Every main-frame request that was not unwrapped is recorded for the next check.
                entry.lastRequestedMain = url

                // The view model's redirect guard may stop the navigation outright.
                if (vm.redirectGuardBlocks(tabId, url, request.hasGesture())) {
                    vm.onMainFrameStopped(tabId)
                    return true
                }

                if (closeIfAdPopup(entry, url)) return true

                // Shield state comes from the current page, or from the tab's URL when the view
                // has none.
                val shield = vm.shieldActiveFor(cur.ifBlank { vm.tabUrl(tabId) })
                // A redirect through a search redirector shortly after a tap counts
                // as user-initiated.
                val freshTap = request.isRedirect &&
                        SerpLinks.isRedirector(prevRequested) &&
                        msSinceTap(entry) in 0..5000
                // A trust window from an earlier ad-host navigation, or a fresh tap through a
                // redirector, marks the chain as trusted.
                val recent = now <= entry.trustUntil || freshTap
                val adNav = NavPolicy.blockAdNavigation(
                    url = url,
                    shieldOn = shield,
                    tapUrls = entry.tapUrls,
                    msSinceTap = msSinceTap(entry),
                    chainTrusted = recent,
                    userGesture = request.hasGesture(),
                    isRedirect = try { request.isRedirect } catch (_: Throwable) { false },
                )
                // A blocked ad navigation is counted, reported and stops the main frame.
                if (adNav) {
                    vm.incrementBlocked()
                    runCatching { com.norletia.pro.shield.Shield.onPopupBlocked(tabId) }
                    vm.softStatus("Shield stopped a redirect to an ad network")
                    vm.onMainFrameStopped(tabId)
                    return true
                }
                // Navigations to ad hosts grant a ten-second trust window.
                if (shield && NavPolicy.isAdHost(url)) entry.trustUntil = now + 10_000

                // The current document is the committed doc URL, or the last commit.
                val docUrl = entry.docUrl.ifBlank { entry.lastCommitUrl }
                // The committed document URL and time, or the last commit when no document URL is
                // recorded.
                val docAt = if (entry.docUrl.isNotBlank()) entry.docAt else entry.lastCommitAt
                // An automatic navigation away from the current document is a hop.
                val hop = cur.startsWith("http") &&
                    cur.substringBefore('#') == docUrl.substringBefore('#') &&
                    NavPolicy.isAutoHop(
                        request.hasGesture(),
                        try { request.isRedirect } catch (_: Throwable) { false },
                        now - docAt,
                        entry.lastTouchAt > docAt,
                    )
                // A hop is an automatic navigation away from the current document; the view model
                // is told which page was left.
                if (hop) vm.markHop(tabId, cur)
                // A user gesture ends the back cache.
                if (request.hasGesture() && entry.backCache) endBackCache(entry)
                // An automatic hop right after going back is a bounce: go back again.
                if (hop && NavPolicy.isBackBounce(now - entry.backAt, entry.backBounces, entry.lastTouchAt > entry.backAt)) {
                    // A hop soon after going back is a bounce: the count rises, backAt is
                    // restamped and another back is dispatched, marked pending so beginBack keeps
                    // the count.
                    entry.backBounces += 1
                    entry.backAt = now
                    entry.bouncePending = true
                    main.post { runCatching { dispatch(tabId, WebCommand.GoBack) } }
                    return true
                }
            }
            return false
            } catch (_: Throwable) { return false }
        }

        /**
         * Runs on a WebView background thread. The interceptor decision is timed, and Tor tabs
         * fetch everything the interceptor did not block through Tor.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            val N0 = System.nanoTime()
            try { val _d = android.os.SystemClock.elapsedRealtime()
            val out = interceptInner(request)
            try { _d.let { val dt2 = android.os.SystemClock.elapsedRealtime() - it; val u = request?.url?.toString() ?: ""; if (request?.isForMainFrame == true) com.norletia.pro.diagnostics.NavTiming.mainIntercept(tabId, u, dt2); com.norletia.pro.diagnostics.NavTiming.slowHook("intercept", u, dt2) } } catch (_: Throwable) {}
            // Tor tabs re-fetch the request through Tor, unless the interceptor
            // blocked it.
            if (request != null && isTor(entry.tabId) && !com.norletia.pro.tor.TorFetch.isBlock(out)) {
                // Tor fetches send a fixed user agent.
                return com.norletia.pro.tor.TorFetch.fetch(request, "Mozilla/5.0 (Android 10; Mobile; rv:140.0) Gecko/140.0 Firefox/140.0")
            }
            // Slow intercepts of 20 ms or more are reported in the finally block.
            return out
            } finally { val _dt = (System.nanoTime() - N0) / 1_000_000; if (_dt >= 20) com.norletia.pro.diagnostics.Perf.report("shouldInterceptRequest", _dt) }
        }



        /**
         * Honours an earlier proceed for the host; otherwise cancels, then decides whether the
         * page gets a warning.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            val failing = error?.url ?: view?.url.orEmpty()
            val host = SecureDns.hostOf(failing)
            // User previously chose to proceed unsafely for this host: honour it.
            if (host.isNotEmpty() && host in SecureDns.unsafeAllowed) {
                // Hosts in SecureDns.unsafeAllowed proceed with no warning.
                try { handler?.proceed() } catch (_: Throwable) {}; return
            }
            // Default: never proceed on a cert error unless the user explicitly did.
            try { handler?.cancel() } catch (_: Throwable) {}
            // A cert failure of a sub-resource on another host is only cancelled,
            // without a warning for the page.
            if (!NavPolicy.sslErrorIsForDocument(host, listOf(
                    vm.tabUrl(tabId), entry.lastMainUrl, entry.lastRequestedMain,
                    try { view?.url } catch (_: Throwable) { null }))) {
                // A failure that NavPolicy says is not for the document's host is cancelled with
                // no warning.
                return
            }
            // A host-name mismatch may come from tampered DNS: when Secure DNS is on,
            // resolve the host over it and load it that way instead of warning.
            if (error != null && error.primaryError == SslError.SSL_IDMISMATCH &&
                SecureDns.mode != SecureDns.Mode.OFF && host.isNotEmpty() &&
                host !in SecureDns.dohHosts && failing.startsWith("https://")) {
                // A host mismatch with Secure DNS on resolves the host on a daemon thread, then
                // acts on the main thread.
                Thread {
                    // Resolve over Secure DNS first — if the name is unreachable on
                    // this link we can't load it via DoH either, so surface the
                    // original warning overlay instead of leaving a spinner.
                    val addrs = try { SecureDns.resolve(host) } catch (_: Throwable) { emptyList() }
                    main.post {
                        if (addrs.isEmpty()) {
                            // No address means the name is unreachable this way, so the normal SSL
                            // error is shown.
                            showSslError(view, error)
                        } else {
                            // Adding the host makes Secure DNS proxy it and keeps this branch from
                            // running for it again.
                            SecureDns.dohHosts.add(host)
                            vm.softStatus("Loading $host with Secure DNS (${SecureDns.mode.label})")
                            val cur = vm.tabUrl(tabId)
                            try {
                                val w = view ?: entry.webView
                                // When the tab's page has another host, the page is reloaded;
                                // otherwise the failing URL itself is loaded.
                                if (cur.isNotBlank() && SecureDns.hostOf(cur) != host) {
                                    // Subresource: reload the page (it re-fetches over Secure DNS);
                                    // never navigate the page to this sub-URL.
                                    w.reload()
                                } else {
                                    w.loadUrl(failing)
                                }
                            } catch (_: Throwable) {}
                        }
                    }
                }.apply { isDaemon = true }.start()
                return
            }
            showSslError(view, error)
        }

        /**
         * Decides a request in order: Tor readiness, harm list, family filter, extension rules,
         * challenge pass-through, clean-site rules, main-frame Secure DNS, Shield, HidePresence,
         * Data Saver and Secure DNS for subresources. Null lets the WebView load normally, as does
         * any exception.
         */
        private fun interceptInner(
            request: WebResourceRequest?,
        ): WebResourceResponse? {
            try {
                val url = request?.url?.toString().orEmpty()

                // Remember the top-level request method.
                if (request != null && request.isForMainFrame) {
                    // DesktopSites reads this method when deciding whether an identity reload is
                    // allowed.
                    entry.lastMainMethod = request.method ?: "GET"
                }

                // Tor tabs load nothing until Tor is ready.
                if (isTor(entry.tabId)) {
                    // Tor tabs call Tor.awaitReady with 120,000 ms on this background thread; a
                    // result that is not ready gets an empty answer.
                    val tr = Tor.awaitReady(120_000L)
                    if (!tr.ready) {
                        return emptyBlockedResponse()
                    }
                }

                // Tor tabs refuse clear-text subresources.
                if ((request == null || !request.isForMainFrame) &&
                    isTor(entry.tabId) && Tor.blocksInsecure(url)) {
                    // Clear-text subresources in Tor tabs are blocked; main frames are upgraded in
                    // overrideInner.
                    return emptyBlockedResponse()
                }

                // The user explicitly chose "Proceed anyway": allow the page's main frame
                // while the bypass lasts. Sub-resources still get blocked so the bad
                // domain can't load images/scripts under it.
                val bypassed = request?.isForMainFrame == true &&
                    HarmGuard.inBypass(SystemClock.uptimeMillis())

                // The harm bypass covers only the main frame.
                if (!bypassed && (url.startsWith("http://") || url.startsWith("https://"))) {
                    HarmGuard.check(url)?.let { kind ->
                        if (request != null && request.isForMainFrame) {
                            // Show the "malicious website" alert for the MAIN frame only —
                            // never for sub-resources, so one bad page raises one dialog.
                            val u = url
                            // The alert is posted once per main frame, and the frame gets a block
                            // page marked no-store.
                            main.post { harmAlert(u, kind) }
                            val html = HarmPages.blockedHtml(url, kind.label).toByteArray(Charsets.UTF_8)
                            return WebResourceResponse(
                                "text/html", "utf-8", 200, "OK",
                                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(html),
                            )
                        }
                        // Sub-resource: silently block, no popup.
                        return emptyBlockedResponse()
                    }
                }

                // Family-safe filter: a blocked main frame gets a block page, adult
                // sub-resources are blocked silently.
                if (SafeGuard.on && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // Family filter: a main frame is blocked locally or by family DNS; only adult
                    // subresource hosts are blocked.
                    val sg = SafeGuard
                    if (request != null && request.isForMainFrame) {
                        // Not blocked locally: ask the family DNS, waiting at most 300 ms.
                        val localBlock = sg.blocks(url) ||
                            FamilyDns.blockedFast(sg.host(url), 300L) {
                                main.post {
                                    try {
                                        entry.webView.loadDataWithBaseURL(
                                            url, sg.blockedHtml(url), "text/html", "utf-8", null)
                                    } catch (_: Throwable) {}
                                }
                            }
                        // The block page is served with status 200 and no-store.
                        if (localBlock) {
                            val html = sg
                                .blockedHtml(url).toByteArray(Charsets.UTF_8)
                            return WebResourceResponse(
                                "text/html", "utf-8", 200, "OK",
                                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(html),
                            )
                        }
                    } else if (sg.isAdultHost(sg.host(url))) {
                        return emptyBlockedResponse()
                    }
                }

                // Extension network engine: serve extension URLs, otherwise apply the
                // enabled extension rulesets. Skipped in Tor tabs.
                if (!isTor(entry.tabId)) {
                    // Extension URLs are served from the extension runtime as content.
                    if (ExtRuntime.isExtUrl(url)) {
                        return ExtRuntime.serve(url, "content")
                    }
                    val isMain = request?.isForMainFrame == true
                    // Extension rules get the page as initiator, or null for main frames and
                    // non-http documents.
                    if (url.startsWith("http") &&
                        ExtStore.blocks(url, if (isMain || !entry.docUrl.startsWith("http")) null else entry.docUrl,
                            Dnr.guessType(url, isMain, request?.requestHeaders?.get("Accept")),
                            isIncognito(entry.tabId), false)
                    ) return emptyBlockedResponse()
                }

                // Captcha / security-challenge requests are passed through untouched.
                val challengeUrl = url.lowercase()
                // Challenge and captcha traffic is matched broadly by substring and passed
                // through.
                val trustedChallengeRequest = WebViewRecoveryPolicy.isSecurityChallengeUrl(url)
                        || challengeUrl.contains("challenges.cloudflare.com")
                        || challengeUrl.contains("turnstile")
                        || challengeUrl.contains("cdn-cgi/")
                        || challengeUrl.contains("recaptcha")
                        || challengeUrl.contains("hcaptcha.com")
                if (trustedChallengeRequest) return null
                // Record the request headers for later downloads.
                runCatching {
                    // Request headers are stored for later downloads of the same URL.
                    CapturedHeaders.capture(url, request?.requestHeaders)
                }
                val tabUrl = vm.tabUrl(tabId)
                // Requests of a tab showing a challenge page stay unprotected.
                if (ShieldGate.challengeExempt(
                    entry.challenge,
                    WebViewRecoveryPolicy.isSecurityChallengeUrl(tabUrl),
                )) return null
                // A clean-site tab blocks only cross-site ad or tracker requests while the shield
                // is on, never login or payment URLs, and skips every later stage.
                if (isClean(tabUrl)) {
                    // In a clean tab only cross-site ad/tracker requests are blocked, while
                    // Shield is on for the page and never for login/payment URLs.
                    val targetSite = NavPolicy.siteOf(url)
                    val crossSite = targetSite.isNotBlank() &&
                        targetSite != NavPolicy.siteOf(tabUrl)
                    if (crossSite && vm.shieldActiveFor(tabUrl) &&
                        !NavPolicy.isLoginOrPayment(url)) {
                        val adCategory = if (NavPolicy.isAdHost(url)) FilterEngine.Category.AD
                            else Shield.classify(url, tabUrl)
                        if (adCategory != null) {
                            vm.incrementBlocked()
                            Shield.onRequest(tabId, url, tabUrl, adCategory)
                            return emptyBlockedResponse()
                        }
                    }
                    return null
                }

                // Decide whether this request goes over Secure DNS. The main frame is
                // fetched now; subresources only after Shield had the chance to block them.
                entry.detector.onIntercept(request)
                // Secure DNS proxying is off while Tor owns the network.
                val dohProxy = !Tor.owning &&
                    SecureDns.shouldProxy(SecureDns.mode, SecureDns.dohHosts, url, request?.method)
                // Main frames return here, fetched over Secure DNS when chosen; Shield and Data
                // Saver never block them.
                if (request != null && request.isForMainFrame)
                    return if (dohProxy) SecureDns.fetch(request) else null

                // Shield: block third-party trackers / ads and report each request.
                val isDocReq = NavPolicy.isDocumentRequest(
                    request?.requestHeaders?.get("Accept"))
                val targetSite = NavPolicy.siteOf(url)
                val samePage = targetSite.isNotBlank() &&
                    targetSite == NavPolicy.siteOf(tabUrl)
                // Same-site requests and login or payment URLs are never classified; ad hosts
                // count as ads even for documents, while other documents are not classified.
                val shieldCategory = if (vm.shieldActiveFor(tabUrl) && !samePage &&
                    !NavPolicy.isLoginOrPayment(url))
                    // A known ad server is blocked for documents too; other documents
                    // are never classified.
                    if (NavPolicy.isAdHost(url)) FilterEngine.Category.AD
                    else if (!isDocReq) Shield.classify(url, tabUrl) else null
                else null
                // Requests Shield let through may still be blocked by HidePresence.
                if (shieldCategory == null && !isDocReq && HidePresence.shouldBlock(
                        url, tabUrl, incognito = isIncognito(tabId))) {
                    // HidePresence blocks remaining non-document trackers; image requests get a
                    // transparent GIF.
                    Shield.onRequest(tabId, url, tabUrl, FilterEngine.Category.TRACKER)
                    vm.incrementBlocked()
                    return if (request?.requestHeaders?.get("Accept")?.startsWith("image/") == true)
                        transparentImageResponse() else emptyBlockedResponse()
                }
                // Shield hears of every request, blocked or not.
                Shield.onRequest(tabId, url, tabUrl, shieldCategory)
                if (shieldCategory != null) {
                    vm.incrementBlocked()
                    // Answer an image request with a transparent image so a blocked tracker
                    // pixel does not leave a broken-image box on the page.
                    return if (request?.requestHeaders?.get("Accept")?.startsWith("image/") == true)
                        transparentImageResponse() else emptyBlockedResponse()
                }

                // Data Saver: block resources according to the page host's saver mode.
                val saverMode = DataSaver.modeFor(FilterEngine.hostOf(tabUrl.lowercase()))
                // Data Saver follows the page host's mode; blocked images get a transparent GIF.
                if (saverMode != DataSaverMode.OFF) {
                    val resType = DataSaver.classify(url, request?.requestHeaders?.get("Accept"))
                    val eng = FilterEngine.hostOf(url.lowercase())
                    val pageHost = FilterEngine.hostOf(tabUrl.lowercase())
                    if (DataSaver.shouldBlockRequest(saverMode, resType, tabUrl, pageHost, eng)) {
                        Shield.onDataSaverBlocked(tabId)
                        DataSaver.onBlocked(url, request?.requestHeaders)
                        return if (resType == ResType.IMAGE) transparentImageResponse() else emptyBlockedResponse()
                    }
                }

                // Secure-DNS proxy of an allowed subresource.
                return if (dohProxy && request != null) SecureDns.fetch(request) else null
            } catch (_: Throwable) {}
            // Any exception falls through to null.
            return null
        }

        // Main-frame load errors are handled by handleMainFrameError.
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // The older error callback forwards the failing URL and description to
            // handleMainFrameError.
            try { handleMainFrameError(view, failingUrl.orEmpty(), description.orEmpty()) } catch (_: Throwable) {}
        }
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            try {
                // Only main-frame errors go further.
                if (request?.isForMainFrame != true) return
                handleMainFrameError(view, request.url?.toString().orEmpty(), error?.description?.toString().orEmpty())
            } catch (_: Throwable) {}
        }
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?,
        ) {
            try {
                if (request?.isForMainFrame != true) return
                val status = errorResponse?.statusCode ?: 0
                // Statuses below 400 are ignored.
                if (status < 400) return
                val url = request.url?.toString().orEmpty()
                val interestingGoogle =
                    WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(url) ||
                        WebViewRecoveryPolicy.isSecurityChallenge(url, view?.title) ||
                        (isActive && vm.state.value.challengeActive) ||
                        PageTranslator.isGoogleTranslateWrapperUrl(url)
                // The active tab's Google search or captcha pages report being blocked, with 429
                // flagged as rate limiting.
                if (interestingGoogle && isActive && WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(url)) {
                    vm.onGoogleSearchBlocked(url, status == 429)
                }
            } catch (_: Throwable) {}
        }


        /**
         * Reports an SSL error for this tab as a load error with a readable reason.
         */
        private fun showSslError(view: WebView?, error: SslError?) {
            // Maps the primary SSL error to a readable reason and reports a load error of kind
            // "ssl".
            try {
                val shown = error?.url ?: view?.url ?: ""
                val reason = when (error?.primaryError) {
                    SslError.SSL_EXPIRED -> "The site's security certificate has expired."
                    SslError.SSL_IDMISMATCH -> "The certificate does not match this site's address."
                    SslError.SSL_NOTYETVALID -> "The site's certificate is not yet valid."
                    SslError.SSL_UNTRUSTED -> "The certificate is not from a trusted authority."
                    SslError.SSL_DATE_INVALID -> "The certificate date is invalid (check your device clock)."
                    else -> "The connection is not secure."
                }
                vm.onTabLoadError(tabId, shown, "ssl", reason)
            } catch (_: Throwable) {
                // Never let error reporting crash the process.
            }
        }

        /**
         * Fires when the Chromium renderer process dies. The tab's WebView is torn down and the
         * tab is reported as gone; returning true keeps our process alive.
         */
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            // Every failure below still returns true, so a renderer death never kills the process.
            val crashed = try { detail != null && detail.didCrash() } catch (_: Throwable) { true }
            // Bumping probeGen cancels pending probes and checks for this view.
            try { entry.probeGen++ } catch (_: Throwable) {}
            try { dropFullscreenOf(tabId) } catch (_: Throwable) {}
            try { (view?.parent as? ViewGroup)?.removeView(view) } catch (_: Throwable) {}
            val goneUrl = try { vm.tabUrl(tabId) } catch (_: Throwable) { "" }
            // The report includes how many tabs are live at the time.
            try { CrashReporter.recordRendererGone(app, goneUrl, crashed, entries.size) } catch (_: Throwable) {}
            // Teardown is posted to the main thread.
            main.post {
                try {
                    destroy(tabId)
                    vm.onTabRendererGone(tabId, goneUrl, crashed)
                    // A crashed renderer stops here; one killed without a crash also triggers a
                    // critical trim.
                    if (crashed) return@post
                } catch (t: Throwable) {
                    CrashLog.record(app, "renderer-gone recovery", t)
                    return@post
                }
                // A renderer killed without a crash points at memory pressure: free what we can.
                try { trimForMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) } catch (_: Throwable) {}
            }
            // True keeps the app process alive.
            return true
        }

        /**
         * Main-frame load failure. A failure is retried automatically (once per error, at most
         * twice a minute); a persistent failure becomes a typed error for the tab.
         */
        private fun handleMainFrameError(view: WebView?, failingUrl: String, category: String) {
            // Errors on blank, about: or data: pages are ignored.
            if (failingUrl.isBlank() || failingUrl.startsWith("about:") || failingUrl.startsWith("data:")) {
                return
            }
            val pageTitle = runCatching { view?.title }.getOrNull()
            val challengeActive = isActive && vm.state.value.challengeActive
            val isBlockedSearchSurface =
                WebViewRecoveryPolicy.isSecurityChallenge(failingUrl, pageTitle)
                    || PageTranslator.isGoogleTranslateWrapperUrl(failingUrl)
                    || WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(failingUrl)
                    || WebViewRecoveryPolicy.isRateLimitReason(category)
            // Challenge or blocked search pages skip retries; the active one recovers translation
            // or reports search as blocked.
            if (challengeActive || isBlockedSearchSurface) {
                // A failed verification/search navigation must not enter the network retry loop.
                entry.retryCount = 0
                if (isActive) {
                    // Leave the active page in place instead of replacing it with an error page.
                    if (PageTranslator.isGoogleTranslateWrapperUrl(failingUrl)) {
                        vm.recoverTranslateSilently(failingUrl)
                    }
                    if (WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(failingUrl)) {
                        vm.onGoogleSearchBlocked(failingUrl)
                    }
                }
                return
            }
            // Tor tabs use torError's back-off schedule instead.
            if (isTor(tabId)) { // Tor tabs get the Tor-aware error page below (back off, new circuit)
                torError(view, failingUrl, category)
                return
            }
            // A DNS failure is often a mistyped address: try a fixed-up address first.
            if (category.contains("NAME_NOT_RESOLVED", ignoreCase = true)
                || category.contains("host", ignoreCase = true)) {
                // A DNS failure loads a fixed-up address when UrlFix finds one.
                UrlFix.fixInput(failingUrl)?.let { rescued ->
                    if (rescued != failingUrl) {
                        vm.toast("Address fixed: ${android.net.Uri.parse(rescued).host}")
                        view?.loadUrl(rescued); return
                    }
                }
                // A bad host that can't be fixed is handed to the search engine instead.
                UrlFix.badHost(failingUrl)?.let { term ->
                    vm.toast("\"$term\" is not a full web address — searching it")
                    // A host that cannot be fixed becomes a Google search for the term.
                    view?.loadUrl(
                        "https://www.google.com/search?q=" + android.net.Uri.encode(term)
                    )
                    return
                }
            }
            // Capped retries: a site that keeps dropping connections must not spin the app.
            val now = android.os.SystemClock.uptimeMillis()
            // The retry window resets after 60 s.
            if (now - entry.retryWindowStart > 60_000L) {
                entry.retryWindowStart = now; entry.retriesInWindow = 0
            }
            // One automatic retry per URL, at most two per window, after 600 ms. Example: the
            // first failure retries; the same URL failing again shows a network error and resets
            // the count.
            if (entry.retryCount < 1 && entry.retriesInWindow < 2) {
                entry.retryCount++
                entry.retriesInWindow++
                view?.postDelayed({ runCatching { view.loadUrl(failingUrl) } }, 600)
            } else {
                entry.retryCount = 0
                vm.onTabLoadError(tabId, failingUrl, "network", category.ifBlank { "Network error" })
            }
        }

        /** A Tor load failure shows the Tor error page and reloads after a back-off, following
         *  the retry schedule, while the page tells the user what Tor is doing. */
        private fun torError(view: WebView?, failingUrl: String, reason: String) {
            if (view == null) return
            // A new failing URL restarts the schedule.
            if (failingUrl != torTriesUrl) { torTriesUrl = failingUrl; torTries = 0 }
            val isOnion = com.norletia.pro.tor.Tor.isOnion(failingUrl)
            val schedule = com.norletia.pro.tor.Tor.retryDelays(isOnion)
            // Example: with three delays and torTries 0, the page shows attempt 1 of 4 and the
            // first delay in seconds.
            view.loadDataWithBaseURL(
                null,
                com.norletia.pro.tor.TorErrorPage.html(
                    failingUrl,
                    reason,
                    com.norletia.pro.tor.Tor.status.value,
                    schedule.getOrNull(torTries)?.let { (it / 1000).toInt() },
                    torTries + 1,
                    schedule.size + 1,
                ),
                "text/html", "utf-8", failingUrl,
            )
            val delay = schedule.getOrNull(torTries)
            if (delay != null) {
                // The retry is counted before it is scheduled.
                torTries++
                view.postDelayed({
                    runCatching {
                        // After repeated failures, ask Tor for a new circuit before reloading.
                        if (torTries >= 2 && com.norletia.pro.tor.Tor.status.value.ready) {
                            com.norletia.pro.tor.Tor.newIdentity()
                        }
                        // Reloads when Tor is ready; otherwise shows the waiting page again, which
                        // uses another slot.
                        if (com.norletia.pro.tor.Tor.status.value.ready) view.loadUrl(failingUrl)
                        else torError(view, failingUrl, "Waiting for Tor to connect")
                    }
                }, delay)
            } else torTries = 0
            // Every failure is reported to the view model.
            vm.onTorLoadError(tabId, failingUrl, reason)
        }

    }

    companion object {
        /**
         * Decoded once when the companion loads; transparentImageResponse wraps it in a new stream
         * for each use.
         */
        private val TRANSPARENT_GIF: ByteArray = android.util.Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", android.util.Base64.DEFAULT)

        // Samples the page background near the bottom and at the centre, as "bottom|centre".
        const val BACKDROP_JS =
            "(function(){try{function bg(x,y){var e=document.elementFromPoint(x,y);" +
            "while(e){var c=getComputedStyle(e).backgroundColor;" +
            "if(c&&c.indexOf('rgba(0, 0, 0, 0)')<0&&c!='transparent')return c;e=e.parentElement;}" +
            "return getComputedStyle(document.documentElement).backgroundColor||'rgb(255,255,255)';}" +
            "var w=innerWidth,h=innerHeight;return bg(w/2,h-8)+'|'+bg(w/2,h/2);}catch(e){return '';}})()"
        /**
         * 'blank' when the body is missing, or shows no text, media, form controls or background
         * image and the markup is under 2,000 characters; script errors read as 'ok'.
         */
        const val BLANK_CHECK_JS =
            "(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
            "if((b.innerText||'').trim().length>0)return 'ok';" +
            "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object,input,button,select,textarea,picture'))return 'ok';" +
            "var cs=getComputedStyle(b);if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
            "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';}catch(e){return 'ok';}})()"
        /**
         * Inverts the page's colours and inverts images, videos and pictures back; repeated runs
         * add the style only once.
         */
        const val NIGHT_ON_JS =
            "(function(){var s=document.getElementById('norletia-night');if(!s){s=document.createElement('style');s.id='norletia-night';" +
            "s.textContent='html{filter:invert(1) hue-rotate(180deg);}img,video,picture{filter:invert(1) hue-rotate(180deg);}';" +
            "document.documentElement.appendChild(s);}return 'night-on';})();"
        /**
         * Runs only inside frames, once per frame, and obeys messages from its parent only: on,
         * off, userpause, pause, resume and probe. On isolates the best video or forwards to the
         * largest child frame; play retries stop after 3, 1.5 s apart; probe answers through
         * NorletiaBridge.
         */
        const val PIP_FRAME_JS =
            "(function(){if(window.top===window||window.__avPipF)return;window.__avPipF=1;\n" +
            "var on=null,child=null,keep=false,kicks=0,kickAt=0,user=0,hold=0;\n" +
            "function best(){var b=null,a=-1;" +
            "if(Date.now()-(window.__avPipPickAt||0)<20000){" +
            "if(window.__avPipPick&&window.__avPipPick.isConnected)return window.__avPipPick;}" +
            "document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();" +
            "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;b=x;}});return b;}\n" +
            "function bigFrame(){var b=null,a=0;" +
            "if(Date.now()-(window.__avPipPickAt||0)<20000&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected)return window.__avPipPickFrame;" +
            "document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();" +
            "var s=r.width*r.height;if(s>a){a=s;b=f;}});return a>=4000?b:null;}\n" +
            "function fwd(m){try{if(child&&child.contentWindow)child.contentWindow.postMessage(m,'*');}catch(e){}}\n" +
            "function iso(el){var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';" +
            "(document.head||document.documentElement).appendChild(st);}\n" +
            "st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+\n" +
            "'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+\n" +
            "'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';\n" +
            "el.classList.add('__avpipv');var p=el.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}}\n" +
            "function unIso(){var st=document.getElementById('__avpip');if(st)st.remove();" +
            "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});" +
            "document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});}\n" +
            "function play(v){try{var r=v.play();if(r&&r.catch)r.catch(function(){});}catch(e){}}\n" +
            "function kick(v){if(window.__avPg&&window.__avPg.on)return;var n=Date.now();" +
            "if(kicks>=3||n-kickAt<1500||!v.paused||v.ended||on!==v||!keep||user||hold)return;" +
            "kicks++;kickAt=n;play(v);}\n" +
            "function guard(v){if(v.__avPipG)return;v.__avPipG=1;" +
            "v.addEventListener('pause',function(){if(on!==v||!keep||user||hold||v.ended||kicks>=3)return;" +
            "setTimeout(function(){kick(v);},250);});\n" +
            "v.addEventListener('play',function(){if(hold&&on===v){try{v.muted=true;v.pause();}catch(e){}}},true);}\n" +
            "function q(v){var x=v.getVideoPlaybackQuality?v.getVideoPlaybackQuality():null;" +
            "return String(v.currentTime||0)+'|'+(v.paused?'0':'1')+'|'+(x?x.droppedVideoFrames:-1)+'|'+(x?x.totalVideoFrames:-1)+'|'+(v.videoHeight||0);}\n" +
            "window.addEventListener('message',function(ev){try{var d=ev.data;if(!d||typeof d!=='object'||typeof d.__avpip!=='string'||ev.source!==window.parent)return;var c=d.__avpip;\n" +
            "if(c==='on'){window.__avPipOv=0;window.__avPipUserPause=0;if(window.__avPgOn)window.__avPgOn(1);var v=best();if(v){on=v;child=null;iso(v);user=0;hold=0;kicks=0;keep=!v.paused;kickAt=0;guard(v);if(!(window.__avPg&&window.__avPg.on))setTimeout(function(){kick(v);},400);}\n" +
            "else{var f=bigFrame();if(f){child=f;iso(f);fwd(d);}}}\n" +
            "else if(c==='off'){fwd(d);unIso();on=null;child=null;hold=0;window.__avPipOv=0;if(window.__avPgOn)window.__avPgOn(0);}\n" +
            "else if(c==='userpause'){user=d.v?1:0;window.__avPipUserPause=user;fwd(d);}\n" +
            "else if(c==='pause'){fwd(d);hold=1;window.__avPipOv=1;var v=on;if(v){if(v.__avPipMuted===undefined)v.__avPipMuted=v.muted;v.muted=true;v.pause();}}\n" +
            "else if(c==='resume'){fwd(d);hold=0;window.__avPipOv=0;var v=on||best();if(v){if(v.__avPipMuted!==undefined){v.muted=v.__avPipMuted;delete v.__avPipMuted;}var ps=Number(d.pos);if(ps>=0){try{v.currentTime=ps/1000;}catch(e){}}if(d.playing){play(v);[300,900,1800].forEach(function(t){setTimeout(function(){if(v.paused&&!v.ended)play(v);},t);});}}}\n" +
            "else if(c==='probe'){var v=on||best();if(v){var B=window.NorletiaBridge;if(B&&B.onPipFrameProbe)B.onPipFrameProbe(String(d.n|0)+'#'+q(v));}else{child=child||bigFrame();fwd(d);}}\n" +
            "}catch(e){}},false);})();"
        /**
         * Wraps pause() while on, swallowing script pauses unless a time window, recent input, the
         * overlay flag or the user-pause flag allows them. While on, a starting video pauses other
         * playing ones, and on/off is passed to child frames.
         */
        const val PIP_GUARD_JS =
            "(function(){if(window.__avPgSet)return;window.__avPgSet=1;\n" +
            "var P=HTMLMediaElement.prototype,orig=P.pause,G={on:0,allowUntil:0,user:0,swallowed:0,allowed:0,top:'',wrapped:0};window.__avPg=G;\n" +
            "function anyPlaying(){try{var m=document.querySelectorAll('video,audio');for(var i=0;i<m.length;i++)if(!m[i].paused&&!m[i].ended)return true;}catch(e){}return false;}\n" +
            "['touchstart','pointerdown','mousedown','keydown'].forEach(function(t){window.addEventListener(t,function(e){if(e.isTrusted){if(anyPlaying())G.user=Date.now();else G.user=0;}},true);});\n" +
            "function ok(){var n=Date.now();return n<G.allowUntil||n-G.user<1000||window.__avPipOv===1||window.__avPipUserPause===1;}\n" +
            "function guarded(){try{if(G.on&&!this.paused&&!this.ended&&this.isConnected&&!ok()){G.swallowed++;try{var s=String(new Error().stack||'').split('\\n');G.top=String(s[2]||s[1]||'').trim().slice(0,160);}catch(e){}return;}}catch(e){}if(G.on)G.allowed++;return orig.apply(this,arguments);}\n" +
            "function wrap(on){try{if(on&&!G.wrapped){P.pause=guarded;G.wrapped=1;}else if(!on&&G.wrapped){P.pause=orig;G.wrapped=0;}}catch(e){}}\n" +
            "function kids(m){try{var f=document.querySelectorAll('iframe');for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(m,'*');}catch(e){}}}catch(e){}}\n" +
            "document.addEventListener('playing',function(e){if(!G.on)return;var t=e.target;if(!t||t.tagName!=='VIDEO')return;try{var m=document.querySelectorAll('video');for(var i=0;i<m.length;i++){var x=m[i];if(x!==t&&!x.paused&&!x.ended){try{orig.call(x);}catch(_){}}}}catch(_){}},true);\n" +
            "window.__avPgAllow=function(ms){G.allowUntil=Date.now()+(ms||2000);};window.__avPgDeny=function(){G.allowUntil=0;G.user=0;};\n" +
            "window.__avPgOn=function(on){var v=on?1:0;if(v&&!G.on){G.swallowed=0;G.allowed=0;G.top='';}G.on=v;wrap(!!v);kids({__avpg:v});return v;};\n" +
            "window.__avPgStats=function(){return {on:G.on,swallowed:G.swallowed,allowed:G.allowed,top:G.top};};\n" +
            "window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object'||!('__avpg' in d))return;if(window.top===window||e.source!==window.parent)return;window.__avPgOn(d.__avpg);},false);})();"
        /**
         * Keep-playing state machine with modes off, play, pause and hold. Each __avKeepSet call
         * resets the counters: at most 3 plays, 2 seeks and 6 holds, with plays and seeks 1.5 s
         * apart. A time window ends play and pause modes but not hold.
         */
        const val PIP_KEEP_JS =
            "(function(){if(window.__avKeepSet)return;\n" +
            "var K={mode:'off',target:-1,until:0,userAt:0,el:null,first:0,cap:0,plays:0,seeks:0,holds:0,lastAct:0,pauses:0,swaps:0,skips:0,rt:0,pt:0,offT:0,href:'',endAt:0,nexts:0};\n" +
            "var MAXP=3,MAXS=2,MAXH=6,DEB=1500,L=[];\n" +
            "function log(s){L.push(Math.round(performance.now())+' '+s);if(L.length>40)L.shift();}\n" +
            "function best(){var b=null,a=-1;document.querySelectorAll('video').forEach(function(x){if(!x.isConnected)return;var r=x.getBoundingClientRect();var s=r.width*r.height+(x.paused?0:1e9)+(x.readyState>0?1e6:0);if(s>a){a=s;b=x;}});return b;}\n" +
            "function api(v){try{var p=v&&v.closest&&v.closest('.html5-video-player');return (p&&typeof p.playVideo==='function')?p:null;}catch(e){return null;}}\n" +
            "function unmute(x){if(x.__avKMuted!==undefined){x.muted=x.__avKMuted;delete x.__avKMuted;}}\n" +
            "function hrefNow(){return String(location.href).split('#')[0];}\n" +
            "function fresh(){return (K.endAt&&Date.now()-K.endAt<120000)||(K.href&&hrefNow()!==K.href);}\n" +
            "function nextItem(why){K.endAt=0;K.href=hrefNow();K.target=0;K.first=0;K.cap=1;K.plays=0;K.seeks=0;K.lastAct=0;K.nexts++;log('next item '+why);}\n" +
            "function off(){K.mode='off';clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);K.rt=K.pt=K.offT=0;document.querySelectorAll('video').forEach(unmute);}\n" +
            "function live(){if(K.mode==='off')return false;if(K.until&&Date.now()>K.until&&K.mode!=='hold'){off();log('window over');return false;}return true;}\n" +
            "function later(why){if(K.rt)return;K.rt=setTimeout(function(){K.rt=0;if(live())apply(best(),why);},Math.max(50,DEB-(Date.now()-K.lastAct)));}\n" +
            "function doPlay(v,why,pair){if(K.plays>=MAXP){K.skips++;log('play cap '+why);return;}if(!pair&&Date.now()-K.lastAct<DEB){later(why);return;}\n" +
            "K.plays++;K.lastAct=Date.now();log('play '+why);try{var p=api(v);if(p)p.playVideo();else{var r=v.play();if(r&&r.catch)r.catch(function(){});}}catch(e){}}\n" +
            "function doSeek(v,t,why){if(K.seeks>=MAXS){K.skips++;log('seek cap '+why);return 'cap';}if(Date.now()-K.lastAct<DEB){later(why);return 'later';}\n" +
            "K.seeks++;K.lastAct=Date.now();log('seek '+t.toFixed(1)+' '+why);try{var p=api(v);var tt=Math.min(t,Math.max(0,v.duration-0.5));if(p&&typeof p.seekTo==='function')p.seekTo(tt,true);else v.currentTime=tt;}catch(e){}return 'done';}\n" +
            "function holdAll(why){if(K.holds>=MAXH)return;K.holds++;log('hold '+why);if(window.__avPgAllow)window.__avPgAllow(1500);document.querySelectorAll('video').forEach(function(x){if(x.__avKMuted===undefined)x.__avKMuted=x.muted;x.muted=true;if(!x.paused)x.pause();});}\n" +
            "function apply(v,why){try{if(!v||!live())return;if(K.mode==='hold'){holdAll(why);return;}if(K.mode!=='play'&&K.mode!=='pause')return;\n" +
            "document.querySelectorAll('video').forEach(unmute);\n" +
            "if(K.target===-2){var ct0=v.currentTime||0,lp=window.__avLastPlay;K.target=Math.round(((lp&&Date.now()-lp.at<15000&&lp.t>ct0+3)?lp.t:ct0)*1000);}\n" +
            "var sk='';if(K.target>=0&&v.readyState>=1&&v.duration>0&&isFinite(v.duration)){var t=K.target/1000,ct=v.currentTime||0;if(K.first?Math.abs(ct-t)>3:ct<t-3){sk=doSeek(v,t,why);if(sk==='later')return;}K.first=0;K.cap=1;}\n" +
            "if(K.mode==='play'&&v.paused&&!v.ended)doPlay(v,why,sk==='done');}catch(e){}}\n" +
            "['touchstart','pointerdown','mousedown','click','keydown'].forEach(function(t){window.addEventListener(t,function(ev){if(ev.isTrusted)K.userAt=Date.now();},true);});\n" +
            "document.addEventListener('pause',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||K.mode!=='play'||!live())return;K.pauses++;\n" +
            "if(window.__avPg&&window.__avPg.on){log('pause (guard on, no retry)');return;}\n" +
            "if(Date.now()-K.userAt<800&&v===best()){K.mode='pause';log('user pause');return;}\n" +
            "clearTimeout(K.pt);K.pt=setTimeout(function(){K.pt=0;var b=best();if(b&&b.paused)apply(b,'pause');},250);},true);\n" +
            "document.addEventListener('play',function(ev){if(K.mode==='hold'&&ev.target&&ev.target.tagName==='VIDEO')setTimeout(function(){holdAll('replay');},0);},true);\n" +
            "document.addEventListener('loadedmetadata',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!live())return;var b=best();if(v!==b)return;\n" +
            "if(K.mode!=='hold'&&fresh()){K.el=v;nextItem('meta');}else{if(v!==K.el){K.swaps++;K.el=v;log('swap');}if(K.cap)K.first=1;}setTimeout(function(){apply(best(),'meta');},0);},true);\n" +
            "document.addEventListener('ended',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!live()||K.mode==='hold')return;if(v!==K.el&&v!==best())return;K.endAt=Date.now();K.target=-1;K.first=0;log('ended');},true);\n" +
            "document.addEventListener('timeupdate',function(ev){if(K.cap&&K.target>=0&&!ev.target.paused&&((ev.target.currentTime||0)*1000>=K.target-500||Date.now()-K.userAt<1500)&&ev.target===K.el)K.target=Math.round(ev.target.currentTime*1000);},true);\n" +
            "window.__avKeepSet=function(mode,seek,win){clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);K.rt=K.pt=K.offT=0;\n" +
            "K.mode=mode;K.cap=0;K.first=1;K.plays=0;K.seeks=0;K.holds=0;K.skips=0;K.lastAct=0;K.target=(typeof seek==='number')?seek:-1;K.until=win>0?Date.now()+win:0;K.href=hrefNow();K.endAt=0;\n" +
            "window.__avPipUserPause=(mode==='play')?0:1;window.__avPipOv=(mode==='hold')?1:0;window.__avMproHold=0;\n" +
            "try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage(mode==='hold'?{__avpip:'pause'}:mode==='play'?(seek>=0?{__avpip:'resume',pos:seek,playing:true}:{__avpip:'userpause',v:0}):{__avpip:'userpause',v:1},'*');}catch(e){}\n" +
            "log('set '+mode+' '+seek+' '+win);if(mode==='off'){off();return 'off';}\n" +
            "if(win>0)K.offT=setTimeout(function(){K.offT=0;live();},win+50);\n" +
            "var v=best();K.el=v;apply(v,'set');return mode+'|'+(v?(v.paused?'paused':'playing'):'none');};\n" +
            "window.__avKeepState=function(){var v=best();return K.mode+'|'+(v?((v.currentTime||0).toFixed(2)+'|'+(v.paused?0:1)+'|'+(v.muted?1:0)):'none');};\n" +
            "window.__avKeepStats=function(){var g=window.__avPgStats?window.__avPgStats():null;return JSON.stringify({mode:K.mode,plays:K.plays,seeks:K.seeks,holds:K.holds,skips:K.skips,pauses:K.pauses,swaps:K.swaps,nexts:K.nexts,guard:g,log:L.slice(-20)});};})();"
        /**
         * Undoes PIP_ON_JS, switches the guard off and tells the held iframe to stop; returns 'ok'
         * or 'err'.
         */
        const val PIP_OFF_JS =
            "(function(){try{window.__avPipFollowOn=0;window.__avPipAutoNext=0;try{if(window.__avPgOn)window.__avPgOn(0);}catch(e){}try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage({__avpip:'off'},'*');}catch(e){}window.__avPipFrame=null;" +
            "var st=document.getElementById('__avpip');if(st)st.remove();\n" +
            "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});\n" +
            "document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});" +
            "window.__avPipEl=null;return 'ok';}catch(e){return 'err';}})();"

        /**
         * Fills the viewport with the chosen video for PiP: the recently picked <video> or iframe,
         * otherwise the largest (playing first) <video>, otherwise the largest iframe. The rest of
         * the page is hidden and a capture listener lets the held element follow a newly playing
         * video. Returns 'ok', 'frame' (an iframe was chosen), 'none' or 'err'.
         */
        const val PIP_ON_JS: String =
            "(function(){try{var best=null,a=-1," +
                "__fr=Date.now()-(window.__avPipPickAt||0)<20000," +   // picks older than 20 s are ignored
                "__pk=__fr&&window.__avPipPick&&window.__avPipPick.isConnected&&window.__avPipPick.tagName==='VIDEO'?window.__avPipPick:null," +
                "__pf=__fr&&!__pk&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected?window.__avPipPickFrame:null;" +
                "if(__pk)best=__pk;else if(!__pf)document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();" +
                // Playing videos get a large bonus so a bigger paused clone doesn't win.
                "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;best=x;}});\n" +
                "if(!best&&__pf){best=__pf;window.__avPipFrame=__pf;}else if(!best){var fr=null,fa=0;document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();var s=r.width*r.height;if(s>fa){fa=s;fr=f;}});if(!fr||fa<4000)return 'none';best=fr;window.__avPipFrame=fr;}\n" +
                "else window.__avPipEl=best;" +
                // Blank the page and reveal only the chosen element; its ancestors lose transforms/filters/clipping.
                "var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';(document.head||document.documentElement).appendChild(st);}\n" +
                "st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+\n" +
                "'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+\n" +
                "'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';\n" +
                // Follow a newly playing video (at most 12 moves, 400 ms apart), installed once per page
                // as a capture listener since 'playing' doesn't bubble.
                "best.classList.add('__avpipv');var p=best.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}\n" +
                "window.__avPipFollowOn=1;window.__avPipMoves=0;if(!window.__avPipFollowSet){window.__avPipFollowSet=1;var mt=0;\n" +
                "window.__avPipFollow=function(v,why){try{if(!window.__avPipFollowOn||!v||v.tagName!=='VIDEO'||v===window.__avPipEl||!v.isConnected||window.__avPipOv)return 0;var n=Date.now();if((window.__avPipMoves||0)>=12||n-mt<400)return 0;mt=n;window.__avPipMoves=(window.__avPipMoves||0)+1;\n" +
                "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});\n" +
                "v.classList.add('__avpipv');var p=v.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}window.__avPipEl=v;return 1;}catch(e){return 0;}};\n" +
                "document.addEventListener('playing',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!window.__avPipFollowOn||window.__avPipFrame)return;var c=window.__avPipEl;if(c&&c.tagName!=='VIDEO')return;\n" +
                // A held, playing, audible video is not replaced by a muted newcomer.
                "if(c&&c.isConnected&&!c.paused&&!c.ended&&(v.muted&&!c.muted))return;window.__avPipFollow(v,'playing');},true);}\n" +
                "if(best.tagName==='IFRAME'){try{best.contentWindow.postMessage({__avpip:'on'},'*');}catch(e){}window.__avPipAutoNext=1;return 'frame';}\n" +
                // Clear the user-pause flag and enable auto-next.
                "window.__avPipUserPause=0;window.__avPipAutoNext=1;return 'ok';}catch(e){return 'err';}})();"
        /**
         * Silences the page's own player: pauses and mutes the held video (or asks the held iframe
         * to pause) and keeps it paused and muted while the overlay flag is set.
         */
        const val PIP_PAUSE_PAGE_JS: String =
            "(function(){try{window.__avPipUserPause=1;window.__avPipOv=1;" +
                // an iframe player is asked to pause via postMessage
                "try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage({__avpip:'pause'},'*');}catch(e){}" +
                "var v=window.__avPipEl;" +
                // remember the original muted state, then mute and pause
                "if(v){if(v.__avPipMuted===undefined)v.__avPipMuted=v.muted;v.muted=true;v.pause();" +
                // if the page starts playback again while the overlay flag is set, pause and mute at once
                "if(!v.__avPipOvG){v.__avPipOvG=1;v.addEventListener('play',function(){if(window.__avPipOv){try{v.muted=true;v.pause();}catch(e){}}},true);}}}catch(e){}})();"
        /**
         * Returns `currentTime|playing` ('1' playing, '0' paused) of the held video, or of the
         * largest (playing first) video when the held one is gone or paused; empty string when
         * there is no video.
         */
        const val PIP_POS_JS: String =
            "(function(){try{" +
                "var e=window.__avPipEl,v=null;" +
                "if(e&&e.tagName!=='VIDEO')e=null;" +
                "if(e&&e.isConnected&&!e.paused)v=e;" +
                "else{var a=-1;document.querySelectorAll('video').forEach(function(x){" +
                "if(!x.isConnected)return;var r=x.getBoundingClientRect();" +
                "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;v=x;}});" +
                // keep the held video unless another one is playing
                "if(e&&e.isConnected&&(!v||v.paused))v=e;}\n" +
                "if(!v)return '';return String(v.currentTime||0)+'|'+(v.paused?'0':'1');" +
            "}catch(e){return '';}})();"

        /**
         * Same video lookup as [PIP_POS_JS], plus playback quality: returns
         * `t|playing|dropped|total|height`, with -1 for the frame counts when
         * getVideoPlaybackQuality is missing; empty string = no video. A different video that is
         * playing becomes the held one via __avPipFollow.
         */
        const val PIP_QUALITY_JS: String =
            "(function(){try{" +
                "var e=window.__avPipEl,v=null;" +
                "if(e&&e.tagName!=='VIDEO')e=null;" +
                "if(e&&e.isConnected&&!e.paused)v=e;" +
                "else{var a=-1;document.querySelectorAll('video').forEach(function(x){" +
                "if(!x.isConnected)return;var r=x.getBoundingClientRect();" +
                "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;v=x;}});" +
                "if(e&&e.isConnected&&(!v||v.paused))v=e;}\n" +
                "if(v&&e&&v!==e&&!v.paused&&window.__avPipFollow)window.__avPipFollow(v,'probe');\n" +
                "if(!v)return '';var q=v.getVideoPlaybackQuality?v.getVideoPlaybackQuality():null;\n" +
                "return String(v.currentTime||0)+'|'+(v.paused?'0':'1')+'|'+" +
                "(q?q.droppedVideoFrames:-1)+'|'+(q?q.totalVideoFrames:-1)+'|'+(v.videoHeight||0);" +
            "}catch(e){return '';}})();"

        /**
         * Tells the page (through window.__avBgState, if present) that it is no longer in the
         * background state.
         */
        const val PIP_VISIBLE_JS: String = "try{window.__avBgState&&window.__avBgState(false);}catch(e){}"

        /**
         * Reads the content of the page's <meta name="theme-color">; empty string when there is
         * none or on error.
         */
        const val THEME_COLOR_JS: String =
            "(function(){try{var m=document.querySelector('meta[name=\"theme-color\"]');" +
                "return m?String(m.getAttribute('content')||''):'';}catch(e){return '';}})()"

        /**
         * Matched against the host or as a dot suffix in applyAutoplayPolicy.
         */
        private val VIDEO_AUTOPLAY_HOSTS: List<String> = listOf(
            "youtube.com", "youtu.be", "youtube-nocookie.com",
            "vimeo.com", "dailymotion.com", "twitch.tv", "soundcloud.com", "open.spotify.com", "tiktok.com",
            "facebook.com", "instagram.com", "bilibili.com", "nicovideo.jp"
        )

        /**
         * Scores the page's visible videos and returns JSON with the main one (rect, size,
         * duration, sources, poster) plus og:video, ld+json VideoObject and media URLs found in
         * inline scripts, data-* attributes and a jwplayer playlist; empty string on error.
         */
        private val MAIN_VIDEO_PROBE_JS: String =
            "(function(){try{\n" +
                "  var W=window.innerWidth||1,H=window.innerHeight||1;\n" +
                "  function meta(p){var m=document.querySelector('meta[property=\"'+p+'\"],meta[name=\"'+p+'\"]');return m?(m.getAttribute('content')||''):'';}\n" +
                "  function abs(u){try{return new URL(u,document.baseURI).href;}catch(e){return u||'';}}\n" +
                "  var og=meta('og:video:secure_url')||meta('og:video:url')||meta('og:video');\n" +
                "  var ogType=meta('og:video:type');\n" +
                "  var ld=null;\n" +
                "  try{document.querySelectorAll('script[type=\"application/ld+json\"]').forEach(function(s){\n" +
                "    if(ld) return;\n" +
                "    try{var j=JSON.parse(s.textContent);var arr=Array.isArray(j)?j:(j['@graph']||[j]);\n" +
                "      arr.forEach(function(o){ if(!ld&&o&&(o['@type']==='VideoObject'||(Array.isArray(o['@type'])&&o['@type'].indexOf('VideoObject')>=0))){\n" +
                "        ld={name:o.name||'',contentUrl:o.contentUrl?abs(o.contentUrl):'',embedUrl:o.embedUrl||'',thumb:(Array.isArray(o.thumbnailUrl)?o.thumbnailUrl[0]:(o.thumbnailUrl||'')),duration:o.duration||'',uploadDate:o.uploadDate||''};}});\n" +
                "    }catch(e){}\n" +
                "  });}catch(e){}\n" +
                "  // 3.2.1: player-config JSON / data-* attributes / jwplayer playlist (sites that build the <video> late,\n" +
                "  // inside cross-origin iframes, or keep the file URL in a config object).\n" +
                "  var cfg=[],seenC={};\n" +
                "  function addC(u){ if(!u||typeof u!=='string'||cfg.length>=8) return; u=u.replace(/\\\\\\//g,'/'); if(/^\\/\\//.test(u)) u=location.protocol+u; if(u.indexOf('http')!==0) return; if(/doubleclick|googlesyndication|\\/ads?[\\/_.-]|vast|preroll|midroll|imasdk/i.test(u)) return; u=abs(u); if(seenC[u]) return; seenC[u]=1; cfg.push(u); }\n" +
                "  try{\n" +
                "    var re=/(?:https?:)?\\/\\/[^\"'\\s<>\\\\]+?\\.(?:mp4|m3u8|webm|mov|m4v)(?:\\?[^\"'\\s<>\\\\]*)?(?=[\"'\\s<>\\\\,;)]|\$)/gi;\n" +
                "    var budget=600000;\n" +
                "    document.querySelectorAll('script:not([src])').forEach(function(s){\n" +
                "      if(budget<=0||cfg.length>=8) return;\n" +
                "      var t=s.textContent||''; if(t.length<20) return; if(t.length>200000) t=t.substring(0,200000); budget-=t.length;\n" +
                "      t=t.replace(/\\\\\\//g,'/'); var m; re.lastIndex=0;\n" +
                "      while((m=re.exec(t))&&cfg.length<8){ addC(m[0]); }\n" +
                "    });\n" +
                "    document.querySelectorAll('[data-setup],[data-config],[data-video],[data-hls],[data-mp4],[data-file],[data-src]').forEach(function(el){\n" +
                "      ['data-setup','data-config','data-video','data-hls','data-mp4','data-file','data-src'].forEach(function(a){\n" +
                "        var v=el.getAttribute(a); if(!v) return; v=v.replace(/\\\\\\//g,'/'); var m; re.lastIndex=0;\n" +
                "        while((m=re.exec(v))&&cfg.length<8){ addC(m[0]); }\n" +
                "      });\n" +
                "    });\n" +
                "    try{ if(window.jwplayer){ var jp=window.jwplayer(); var it=jp&&jp.getPlaylistItem&&jp.getPlaylistItem(); if(it){ addC(it.file); (it.sources||[]).forEach(function(x){ addC(x&&x.file); }); } } }catch(e){}\n" +
                "  }catch(e){}\n" +
                "  var best=null,bestScore=-1;\n" +
                "  document.querySelectorAll('video').forEach(function(v){\n" +
                "    try{\n" +
                "      var r=v.getBoundingClientRect();\n" +
                "      if(r.width<160||r.height<90) return;\n" +
                "      var st=getComputedStyle(v);\n" +
                "      if(st.display==='none'||st.visibility==='hidden'||parseFloat(st.opacity||'1')<0.1) return;\n" +
                "      var s=(r.width*r.height)/(W*H)*100;\n" +
                "      if(r.bottom>0&&r.top<H&&r.right>0&&r.left<W) s+=20; else s-=15;\n" +
                "      if(!v.paused) s+=25;\n" +
                "      if(v.controls) s+=10;\n" +
                "      if(v.duration&&isFinite(v.duration)&&v.duration>20) s+=15;\n" +
                "      if(v.muted&&v.loop&&!v.controls) s-=70;\n" +
                "      var hay=((v.className||'')+' '+(v.id||'')+' '+((v.parentElement&&v.parentElement.className)||'')+' '+((v.closest&&v.closest('[class*=\"ad\"],[id*=\"ad\"]'))?'':'' )).toString().toLowerCase();\n" +
                "      if(/(^|[\\s_-])(ad|ads|advert|advertisement|sponsor|sponsored|preroll|promo|teaser|background|bg-video|hero-video|backdrop)([\\s_-]|\$)/.test(hay)) s-=90;\n" +
                "      var src=(v.currentSrc||v.src||'');\n" +
                "      if(/doubleclick|googlesyndication|\\/ads?\\/|vast|preroll|imasdk/i.test(src)) s-=120;\n" +
                "      if(s>bestScore){bestScore=s;best={el:v,r:r};}\n" +
                "    }catch(e){}\n" +
                "  });\n" +
                "  var out={og:og?abs(og):'',ogType:ogType,ld:ld,cfg:cfg,title:(ld&&ld.name)||meta('og:title')||meta('twitter:title')||document.title||'',page:location.href,main:null};\n" +
                "  if(best&&bestScore>5){\n" +
                "    var v=best.el,srcs=[],seen={};\n" +
                "    function add(u,t,l){ if(!u) return; u=abs(u); if(seen[u]) return; seen[u]=1; srcs.push({url:u,type:t||'',label:l||''}); }\n" +
                "    add(v.currentSrc||v.src,v.getAttribute('type')||'','');\n" +
                "    v.querySelectorAll('source').forEach(function(s){add(s.getAttribute('src'),s.type||'',s.getAttribute('label')||s.getAttribute('res')||s.getAttribute('size')||s.getAttribute('data-quality')||s.getAttribute('title')||'');});\n" +
                "    out.main={x:best.r.left/W,y:best.r.top/H,w:best.r.width/W,h:best.r.height/H,vw:v.videoWidth||0,vh:v.videoHeight||0,\n" +
                "      dur:(isFinite(v.duration)?v.duration:0),playing:!v.paused,sources:srcs,poster:v.poster?abs(v.poster):''};\n" +
                "  }\n" +
                "  return JSON.stringify(out);\n" +
                "}catch(e){return '';}})();"

        /**
         * n is an Int, so it cannot break the literal. Targets __avPipFrame or the largest iframe.
         */
        fun pipFrameProbeJs(n: Int) =
            "(function(){try{" +
                "var f=window.__avPipFrame;" +
                "if(!f){var a=0;document.querySelectorAll('iframe').forEach(function(x){var r=x.getBoundingClientRect();var s=r.width*r.height;if(s>a){a=s;f=x;}});}" +
                "if(!f||!f.contentWindow)return 'none';" +
                "f.contentWindow.postMessage({__avpip:'probe',n:$n},'*');" +
                "return 'sent';" +
                "}catch(e){return 'err';}})();"

        /**
         * Builds the keep script, which installs only once per page, followed by a call to
         * __avKeepSet with mode, seek and window.
         */
        fun pipKeepJs(mode: String, seekMs: Long, windowMs: Long): String {
            // Only letters are kept so the mode cannot break out of the quoted JS literal.
            val m = mode.filter { it.isLetter() }
            // seekMs -1 sets no target; windowMs 0 sets no time limit.
            return "(function(){if(window.__avKeepSet)return;\n" +
                "var K={mode:'off',target:-1,until:0,userAt:0,el:null,first:0,cap:0," +
                "plays:0,seeks:0,holds:0,lastAct:0,pauses:0,swaps:0,skips:0," +
                "rt:0,pt:0,offT:0,href:'',endAt:0,nexts:0};\n" +
                "var MAXP=3,MAXS=2,MAXH=6,DEB=1500,L=[];\n" +
                "function log(s){L.push(Math.round(performance.now())+' '+s);if(L.length>40)L.shift();}\n" +
                "function best(){var b=null,a=-1;document.querySelectorAll('video').forEach(function(x){" +
                "if(!x.isConnected)return;var r=x.getBoundingClientRect();" +
                "var s=r.width*r.height+(x.paused?0:1e9)+(x.readyState>0?1e6:0);" +
                "if(s>a){a=s;b=x;}});return b;}\n" +
                "function api(v){try{var p=v&&v.closest&&v.closest('.html5-video-player');" +
                "return (p&&typeof p.playVideo==='function')?p:null;}catch(e){return null;}}\n" +
                "function unmute(x){if(x.__avKMuted!==undefined){x.muted=x.__avKMuted;delete x.__avKMuted;}}\n" +
                "function hrefNow(){return String(location.href).split('#')[0];}\n" +
                "function fresh(){return (K.endAt&&Date.now()-K.endAt<120000)||(K.href&&hrefNow()!==K.href);}\n" +
                "function nextItem(why){K.endAt=0;K.href=hrefNow();K.target=0;K.first=0;" +
                "K.cap=1;K.plays=0;K.seeks=0;K.lastAct=0;K.nexts++;log('next item '+why);}\n" +
                "function off(){K.mode='off';clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);" +
                "K.rt=K.pt=K.offT=0;document.querySelectorAll('video').forEach(unmute);}\n" +
                "function live(){if(K.mode==='off')return false;" +
                "if(K.until&&Date.now()>K.until&&K.mode!=='hold'){off();log('window over');return false;}" +
                "return true;}\n" +
                "function later(why){if(K.rt)return;" +
                "K.rt=setTimeout(function(){K.rt=0;if(live())apply(best(),why);}," +
                "Math.max(50,DEB-(Date.now()-K.lastAct)));}\n" +
                "function doPlay(v,why,pair){" +
                "if(K.plays>=MAXP){K.skips++;log('play cap '+why);return;}" +
                "if(!pair&&Date.now()-K.lastAct<DEB){later(why);return;}\n" +
                "K.plays++;K.lastAct=Date.now();log('play '+why);" +
                "try{var p=api(v);if(p)p.playVideo();" +
                "else{var r=v.play();if(r&&r.catch)r.catch(function(){});}}catch(e){}}\n" +
                "function doSeek(v,t,why){" +
                "if(K.seeks>=MAXS){K.skips++;log('seek cap '+why);return 'cap';}" +
                "if(Date.now()-K.lastAct<DEB){later(why);return 'later';}\n" +
                "K.seeks++;K.lastAct=Date.now();log('seek '+t.toFixed(1)+' '+why);" +
                "try{var p=api(v);var tt=Math.min(t,Math.max(0,v.duration-0.5));" +
                "if(p&&typeof p.seekTo==='function')p.seekTo(tt,true);else v.currentTime=tt;}catch(e){}" +
                "return 'done';}\n" +
                "function holdAll(why){" +
                "if(K.holds>=MAXH)return;K.holds++;log('hold '+why);" +
                "if(window.__avPgAllow)window.__avPgAllow(1500);" +
                "document.querySelectorAll('video').forEach(function(x){" +
                "if(x.__avKMuted===undefined)x.__avKMuted=x.muted;x.muted=true;if(!x.paused)x.pause();});}\n" +
                "function apply(v,why){try{if(!v||!live())return;" +
                "if(K.mode==='hold'){holdAll(why);return;}" +
                "if(K.mode!=='play'&&K.mode!=='pause')return;\n" +
                "document.querySelectorAll('video').forEach(unmute);\n" +
                "if(K.target===-2){var ct0=v.currentTime||0,lp=window.__avLastPlay;" +
                "K.target=Math.round(((lp&&Date.now()-lp.at<15000&&lp.t>ct0+3)?lp.t:ct0)*1000);}\n" +
                "var sk='';if(K.target>=0&&v.readyState>=1&&v.duration>0&&isFinite(v.duration)){" +
                "var t=K.target/1000,ct=v.currentTime||0;" +
                "if(K.first?Math.abs(ct-t)>3:ct<t-3){sk=doSeek(v,t,why);if(sk==='later')return;}" +
                "K.first=0;K.cap=1;}\n" +
                "if(K.mode==='play'&&v.paused&&!v.ended)doPlay(v,why,sk==='done');}catch(e){}}\n" +
                "['touchstart','pointerdown','mousedown','click','keydown'].forEach(function(t){" +
                "window.addEventListener(t,function(ev){if(ev.isTrusted)K.userAt=Date.now();},true);});\n" +
                "document.addEventListener('pause',function(ev){var v=ev.target;" +
                "if(!v||v.tagName!=='VIDEO'||K.mode!=='play'||!live())return;" +
                "K.pauses++;\n" +
                "if(window.__avPg&&window.__avPg.on){log('pause (guard on, no retry)');return;}\n" +
                "if(Date.now()-K.userAt<800&&v===best()){K.mode='pause';log('user pause');return;}\n" +
                "clearTimeout(K.pt);K.pt=setTimeout(function(){K.pt=0;" +
                "var b=best();if(b&&b.paused)apply(b,'pause');},250);},true);\n" +
                "document.addEventListener('play',function(ev){" +
                "if(K.mode==='hold'&&ev.target&&ev.target.tagName==='VIDEO')" +
                "setTimeout(function(){holdAll('replay');},0);},true);\n" +
                "document.addEventListener('loadedmetadata',function(ev){var v=ev.target;" +
                "if(!v||v.tagName!=='VIDEO'||!live())return;" +
                "var b=best();if(v!==b)return;\n" +
                "if(K.mode!=='hold'&&fresh()){K.el=v;nextItem('meta');}" +
                "else{if(v!==K.el){K.swaps++;K.el=v;log('swap');}if(K.cap)K.first=1;}" +
                "setTimeout(function(){apply(best(),'meta');},0);},true);\n" +
                "document.addEventListener('ended',function(ev){var v=ev.target;" +
                "if(!v||v.tagName!=='VIDEO'||!live()||K.mode==='hold')return;" +
                "if(v!==K.el&&v!==best())return;" +
                "K.endAt=Date.now();K.target=-1;K.first=0;log('ended');},true);\n" +
                "document.addEventListener('timeupdate',function(ev){" +
                "if(K.cap&&K.target>=0&&!ev.target.paused&&((ev.target.currentTime||0)*1000>=K.target-500||Date.now()-K.userAt<1500)&&ev.target===K.el)K.target=Math.round(ev.target.currentTime*1000);},true);\n" +
                "window.__avKeepSet=function(mode,seek,win){" +
                "clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);K.rt=K.pt=K.offT=0;\n" +
                "K.mode=mode;K.cap=0;K.first=1;K.plays=0;K.seeks=0;K.holds=0;K.skips=0;K.lastAct=0;" +
                "K.target=(typeof seek==='number')?seek:-1;" +
                "K.until=win>0?Date.now()+win:0;K.href=hrefNow();K.endAt=0;\n" +
                "window.__avPipUserPause=(mode==='play')?0:1;" +
                "window.__avPipOv=(mode==='hold')?1:0;" +
                "window.__avMproHold=0;\n" +
                "try{var f=window.__avPipFrame;if(f&&f.contentWindow)" +
                "f.contentWindow.postMessage(mode==='hold'?{__avpip:'pause'}:" +
                "mode==='play'?(seek>=0?{__avpip:'resume',pos:seek,playing:true}:" +
                "{__avpip:'userpause',v:0}):{__avpip:'userpause',v:1},'*');}catch(e){}\n" +
                "log('set '+mode+' '+seek+' '+win);" +
                "if(mode==='off'){off();return 'off';}\n" +
                "if(win>0)K.offT=setTimeout(function(){K.offT=0;live();},win+50);\n" +
                "var v=best();K.el=v;apply(v,'set');" +
                "return mode+'|'+(v?(v.paused?'paused':'playing'):'none');};\n" +
                "window.__avKeepState=function(){var v=best();" +
                "return K.mode+'|'+(v?((v.currentTime||0).toFixed(2)+'|'+(v.paused?0:1)+'|'+(v.muted?1:0)):'none');};\n" +
                "window.__avKeepStats=function(){var g=window.__avPgStats?window.__avPgStats():null;" +
                "return JSON.stringify({mode:K.mode,plays:K.plays,seeks:K.seeks,holds:K.holds," +
                "skips:K.skips,pauses:K.pauses,swaps:K.swaps,nexts:K.nexts,guard:g,log:L.slice(-20)});};" +
                "})();window.__avKeepSet&&window.__avKeepSet('$m',$seekMs,$windowMs);"
        }

        /**
         * posMs -1 skips the seek, and 90,500 becomes 90.5 s. playing tries at once and again at
         * 300, 900 and 1,800 ms while still paused.
         */
        fun pipResumePageJs(posMs: Long, playing: Boolean): String =
            "(function(){try{" +
                "window.__avPipOv=0;" +
                "try{var f=window.__avPipFrame;if(f&&f.contentWindow)" +
                "f.contentWindow.postMessage({__avpip:'resume',pos:$posMs,playing:$playing},'*');}catch(e){}" +
                "var v=window.__avPipEl||document.querySelector('video');window.__avPipUserPause=0;if(!v)return;" +
                "if(v.__avPipMuted!==undefined){v.muted=v.__avPipMuted;delete v.__avPipMuted;}" +
                "${if (posMs >= 0) "try{v.currentTime=${posMs / 1000.0};}catch(e){}" else ""}" +
                "${if (playing) "var go=function(){try{if(v.paused&&!v.ended){var r=v.play();if(r&&r.catch)r.catch(function(){});}}catch(e){}};" +
                "go();" +
                "[300,900,1800].forEach(function(t){setTimeout(go,t);});" else ""}" +
                "}catch(e){}})();"

        /**
         * 1 lets the guard allow pauses; 0 arms it again.
         */
        fun pipUserPauseJs(paused: Boolean): String {
            val v = if (paused) 1 else 0
            return "window.__avPipUserPause=$v;" +
                   "try{var f=window.__avPipFrame;if(f&&f.contentWindow)" +
                   "f.contentWindow.postMessage({__avpip:'userpause',v:$v},'*');}catch(e){}"
        }

        /**
         * Decodes evaluateJavascript's JSON result: a quoted "ok" becomes ok, 12 stays as is, and
         * null becomes "". A malformed quoted string falls back to trimming its quotes.
         */
        fun decodeJsString(raw: String?): String {
            if (raw.isNullOrBlank() || raw == "null") return ""
            return try {
                if (raw.startsWith("\"")) JSONArray("[$raw]").getString(0) else raw
            } catch (e: Throwable) {
                raw.trim().removeSurrounding("\"")
            }
        }
    }

    internal class Entry(
        val tabId: String,
        val webView: WebView,
        val detector: MediaDetector
    ) {
        /**
         * Uptime until which navigations count as a trusted chain; set to now plus 10 s after an
         * ad-host navigation with the shield on.
         */
        @Volatile var trustUntil: Long = 0L
        /**
         * Uptime of the last tap report or unwrapped search link; 0 makes msSinceTap return
         * Long.MAX_VALUE.
         */
        @Volatile var tapAt: Long = 0L
        /**
         * LRU stamp refreshed by obtain and touch; trimLru and trimForMemory evict the oldest
         * unprotected tabs first.
         */
        var lastUsed: Long = android.os.SystemClock.uptimeMillis()
        /**
         * URL of the last onPageStarted; a restart of the same URL keeps retryCount, and SSL
         * errors compare against it.
         */
        var lastMainUrl: String = ""
        /**
         * Method of the last main-frame request, written on a background thread and read by
         * DesktopSites.shouldReload.
         */
        @Volatile var lastMainMethod: String = "GET"
        /**
         * Last main-frame URL seen by overrideInner, including unwrapped targets; it tells whether
         * a redirect followed a search redirector.
         */
        @Volatile var lastRequestedMain: String = ""
        /**
         * Set once closeIfAdPopup lets a URL through, and passed to NavPolicy on later checks of
         * the same popup.
         */
        var popupFirstKept: Boolean = false
        /**
         * Handlers of the document-start scripts added by addStartScripts; emptied by
         * onFirewallPage.
         */
        val scripts = ArrayList<ScriptHandler>()
        /**
         * Generation counter bumped on page starts, probe schedules, teardown and renderer death;
         * delayed work captures it and stands down once it moved on.
         */
        var probeGen: Int = 0
        /**
         * URL whose main-video probes were last scheduled; onPageStarted clears it, so a reload
         * probes again.
         */
        var probedUrl: String = ""
        /**
         * Fresh link targets from tap reports plus unwrapped search targets; read only within 5 s
         * of tapAt.
         */
        @Volatile var tapUrls: List<String> = emptyList()
        /**
         * Uptime of the last touch down or up; 0 means never touched.
         */
        @Volatile var lastTouchAt: Long = 0L
        /**
         * Automatic retries used for the current URL, 0 or 1.
         */
        var retryCount: Int = 0
        /**
         * Start of the 60 s window in which retriesInWindow counts retries across URLs.
         */
        var retryWindowStart: Long = 0L
        var retriesInWindow: Int = 0
        /**
         * Uptime of the last desktop-identity reload, passed to DesktopSites.shouldReload as
         * elapsed time.
         */
        var identityReloadAt: Long = 0L
        /**
         * Fallback document URL for hop detection when docUrl is blank, paired with lastCommitAt.
         */
        @Volatile var lastCommitUrl: String = ""
        @Volatile var lastCommitAt: Long = 0L
        /**
         * Site this tab runs without start scripts after a firewall block; "" when not demoted.
         */
        var cleanSite: String = ""
        /**
         * True when the background guard went in at document start, so onPageStarted skips the
         * late injection.
         */
        var bgScriptAtStart: Boolean = false
        /**
         * Scroll offset handed to obtain for this tab.
         */
        var pendingScrollY: Int = 0
        /**
         * URL loaded by loadEscaping whose commit should clear back history, with its uptime
         * deadline in clearHistoryUntil.
         */
        var clearHistoryFor: String? = null
        var clearHistoryUntil: Long = 0L
        /**
         * True while a back dispatched by bounce detection is on its way, so beginBack keeps the
         * bounce count.
         */
        @Volatile var bouncePending: Boolean = false
        /**
         * Uptime of the last back start or bounce.
         */
        @Volatile var backAt: Long = 0L
        /**
         * Bounces since the last user back press; NavPolicy.isBackBounce reads it to limit
         * repeats.
         */
        @Volatile var backBounces: Int = 0
        /**
         * True while back navigation uses cache-first; ended by the 15 s timer or a user gesture.
         */
        @Volatile var backCache: Boolean = false
        /**
         * Passed to NavPolicy.closeAdPopup as whether the popup already committed a page.
         */
        @Volatile var committedOnce: Boolean = false
        /**
         * Last touch-down point in CSS pixels, -1 until the first touch.
         */
        @Volatile var lastDownX: Float = -1f
        @Volatile var lastDownY: Float = -1f
        /**
         * Uptime of the last overlay tap report, used in the popup decision while the shield is
         * on.
         */
        @Volatile var overlayTapAt: Long = 0L
        /**
         * Last http URL seen in onPageStarted; host for cache and back policy, and initiator for
         * extension rules.
         */
        @Volatile var docUrl: String = ""
        /**
         * True while the current page is a security challenge.
         */
        @Volatile var challenge: Boolean = false
        /**
         * Uptime at which docUrl was set.
         */
        @Volatile var docAt: Long = 0L
        /**
         * Creation uptime; closeIfAdPopup passes the popup's age to NavPolicy.
         */
        val createdAt: Long = android.os.SystemClock.uptimeMillis()
    }
}
