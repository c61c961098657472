package com.norletia.pro.browser

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norletia.pro.diagnostics.NavTiming
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.media.VideoFab
import com.norletia.pro.ott.OttHub
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.shield.ClickShield
import com.norletia.pro.shield.Scriptlets
import com.norletia.pro.shield.Shield
import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap

/**
 * Owns every WebView the browser creates, including popup tabs spawned by window.open.
 * Handles favicons, file choosers, fullscreen video and popups for each tab.
 */
class TabWebViewManager(private val vm: BrowserViewModel) {

    private val main = Handler(Looper.getMainLooper())
    private val entries = LinkedHashMap<String, Entry>() // tabId -> engine

    // Platform wiring installed by the host activity; the manager stays agnostic to the
    // concrete activity class.
    var activityBridge: WebHostActivityBridge? = null
        private set

    // Id of the tab currently showing a fullscreen custom view, or null.
    @Volatile var fullscreenTabId: String? = null
        private set

    inner class TabChromeClient(private val entry: Entry) : WebChromeClient() {
        val tabId get() = entry.tabId
        override fun onProgressChanged(v: WebView?, newProgress: Int) {
            // Watch for a stalled load.
            try { stallWatch(entry, v, newProgress) } catch (_: Throwable) { /* ignore */ }
            try {
                vm.onProgress(tabId, newProgress)
                // Only 40, 60 and 80 pass this filter, so a load triggers at most three scrapes.
                // Progress can skip values, so some loads trigger fewer or none, and 100 never
                // triggers one.
                if (newProgress !in 40..95 || newProgress % 20 != 0) return
                // Scrape media from the active tab every 20% of progress, unless a challenge is showing.
                if (vm.state.value.activeTabId != tabId || vm.state.value.challengeActive) return
                // A null WebView skips the scrape.
                entry.detector.injectScrape(v ?: return)
            } catch (_: Throwable) { /* ignore — progress is advisory */ }
        }

        override fun onReceivedTitle(v: WebView?, title: String?) {
            // An unavailable URL becomes "", so the checks below always get a string.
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
                scaled.compress(Bitmap.CompressFormat.PNG, 90, bos)
                val b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
                // A 12,000-character cap is about 9,000 PNG bytes. Icons that encode larger are
                // dropped and the tab keeps its old favicon.
                if (b64.length < 12_000) vm.onFavicon(tabId, b64)
            } catch (_: Throwable) { /* ignore — best effort */ }
        }

        // In-app picker when available, otherwise the activity's system chooser.
        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            BrowserViewModel.pickerAt = System.currentTimeMillis()
            // In-app picker for non-capture requests when it is enabled.
            if (filePathCallback != null && fileChooserParams?.isCaptureEnabled != true && com.norletia.pro.filedrop.FileDrop.inAppPicker) {
                com.norletia.pro.filedrop.FileDrop.ask(com.norletia.pro.filedrop.FileDrop.PickRequest(
                    com.norletia.pro.filedrop.FileDrop.acceptTokens(
                        fileChooserParams?.acceptTypes),
                    fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                    { uris -> filePathCallback.onReceiveValue(uris) }))
                // Returning true means the in-app picker must deliver the result through
                // filePathCallback.
                return true
            }
            // The activity bridge owns final intent parsing/cancellation.
            val bridge = activityBridge ?: return false
            return try {
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                // Added even to an intent built by createIntent.
                if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                val ok = bridge.launchFileChooser(intent) { uris -> filePathCallback?.onReceiveValue(uris) }
                // If the chooser did not launch, null cancels the request so the page can ask
                // again.
                if (!ok) {
                    filePathCallback?.onReceiveValue(null)
                }
                true
            } catch (_: Throwable) {
                // Also cancels on any failure, since true is returned and the callback would
                // otherwise never be answered.
                filePathCallback?.let { runCatching { it.onReceiveValue(null) } }
                true
            }
        }

        // A transparent default poster, so videos without one draw no placeholder.
        override fun getDefaultVideoPoster(): Bitmap? = transparentPoster

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            val bridge = activityBridge
            // Without a view or a bridge, the page is told fullscreen already ended, so it does
            // not wait in fullscreen state.
            if (view == null || bridge == null) {
                callback?.let { runCatching { it.onCustomViewHidden() } }
                return
            }
            try {
                bridge.showCustomView(
                    view,
                    fullscreenZoomSink(entry.webView, view),
                    {
                        if (fullscreenTabId == tabId) fullscreenTabId = null
                        try { callback?.onCustomViewHidden() } catch (_: Throwable) {}
                    },
                )
                // Set only after showCustomView returns. The hide callback clears it only while it
                // still names this tab, so it never erases another tab's fullscreen.
                fullscreenTabId = tabId
            } catch (_: Throwable) { /* best effort */ }

            // Pad fullscreen content and top player controls below the status bar.
            try {
                val dm = view.resources.displayMetrics
                val d = dm.density
                val argv = view.resources.getIdentifier("status_bar_height", "dimen", "android")
                // Status bar height is converted to CSS px plus a 12px margin, with a floor of 32.
                // For example, 72px at density 3.0 gives 24 + 12 = 36. A missing resource gives
                // 12, which rises to 32.
                val padCssPx = maxOf(32, ((if (argv > 0) view.resources.getDimensionPixelSize(argv) else 0) / d).toInt() + 12)
                val js = "(function(){var t=" + padCssPx + ",s=document.getElementById('nxt-safe')||document.createElement('style');" +
                    "s.id='nxt-safe';s.textContent=':fullscreen,:-webkit-full-screen{padding-top:'+t+'px!important;padding-bottom:16px!important;" +
                    "box-sizing:border-box!important}'+'.player-controls-top,.ytp-chrome-top,.ytm-player-controls-top,[class*=\"top-controls\"],[class*=\"controls-top\"],[class*=\"TopBar\"]{" +
                    "top:'+t+'px!important;margin-top:0!important}';(document.head||document.documentElement).appendChild(s);})();"
                // This runs in its own try block, so the padding is injected 150 ms later even if
                // showing the custom view threw.
                entry.webView.postDelayed({
                    try { entry.webView.evaluateJavascript(js, null) } catch (_: Throwable) {}
                }, 150)
            } catch (_: Throwable) { /* best-effort */ }
        }

        // Restore inline playback after fullscreen exit.
        override fun onHideCustomView() {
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
                main.post { try { request.grant(autoGrant) } catch (_: Throwable) {} }
                return
            }
            main.post { vm.onSitePermissionRequest(tabId, request) }
        }

        // The page withdrew the request — drop our sheet instead of granting late.
        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            main.post { vm.onSitePermissionCanceled(request) }
        }

        // Geolocation is always denied.
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // Denied without retaining, so each later request prompts again and is denied again.
            try { callback?.invoke(origin, false, false) } catch (_: Throwable) {}
            vm.softStatus("Location access is not available in NxT PrO")
        }

        // Handle window.open / target=_blank by attaching a NEW tab via resultMsg.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Shield off: plain popup policy; shield on: also consider allowed sites and recent overlay taps.
            val shieldOff = try { !vm.shieldActiveFor(vm.tabUrl(tabId)) } catch (_: Throwable) { false }
            val allowed = if (shieldOff) NavPolicy.allowPopup(isUserGesture, msSinceTouch(entry), false)
            else {
                val o = vm.state.value
                NavPolicy.allowPopup336(
                    isUserGesture, msSinceTouch(entry),
                    NavPolicy.siteAllowed(o.adAllowHosts, vm.tabUrl(tabId)),
                    if (entry.overlayTapAt > 0L) SystemClock.uptimeMillis() - entry.overlayTapAt else Long.MAX_VALUE)
            }
            // A null resultMsg is also counted as a blocked popup.
            if (!allowed || resultMsg == null) {
                // Counted only on the actual block path.
                try { Shield.onPopupBlocked(tabId) } catch (_: Throwable) {}
                return false
            }
            return try {
                val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                val newTabId = vm.openPopupTab(tabId)
                // If no WebView can be made, the new tab is closed at once so no empty tab
                // remains.
                val newWv = obtain(newTabId) ?: run { vm.closePopupTab(newTabId); return false }
                transport.webView = newWv
                // The transport must hold the new WebView before the message is sent.
                resultMsg.sendToTarget()
                true
            } catch (_: Throwable) { false }
        }

        // window.close() from a popup closes its tab.
        override fun onCloseWindow(window: WebView?) {
            try {
                // Matched by identity. A window this manager does not own is ignored.
                val id = entries.values.firstOrNull { it.webView === window }?.tabId ?: return
                main.post { try { vm.closePopupTab(id) } catch (_: Throwable) {} }
            } catch (_: Throwable) { /* best-effort */ }
        }
    }

    inner class TabClient(private val entry: Entry) : WebViewClient() {
        private val tabId get() = entry.tabId
        private val isActive: Boolean get() = vm.state.value.activeTabId == tabId
        // Tor load retries for the current target URL.
        private var torTries = 0
        private var torTriesUrl = ""

        override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
            Log.i("AvTTFP", "started " + url)
            try { NavTiming.pageStarted(tabId, url.orEmpty()) } catch (_: Throwable) {}
            try { VideoFab.onPageStarted(tabId) } catch (_: Throwable) {}
            try {
                entry.detector.clear()
                entry.probeGen++   // fresh page → any in-flight probe stands down
                entry.probedUrl = ""
                if (url == null) return
                entry.detector.setPageUrl(url)
                try { Containers.onPageUrl(tabId, url) } catch (_: Throwable) {}
                // startsWith("http") covers both http and https.
                if (url.startsWith("http")) { entry.docUrl = url; entry.docAt = SystemClock.uptimeMillis() }
                // Retries carry over when the same URL starts again. They reset only for a new URL
                // that is not a challenge page while no challenge is active.
                val sameCompatibilityDocument = url == entry.lastMainUrl
                entry.lastMainUrl = url
                if (!sameCompatibilityDocument && !WebViewRecoveryPolicy.isSecurityChallengeUrl(url) && !vm.state.value.challengeActive) entry.retryCount = 0
                entry.challenge = WebViewRecoveryPolicy.isSecurityChallengeUrl(url)
                try {
                    if (!url.startsWith("file://") && v != null && v.settings?.allowFileAccess == true) {
                        v.settings.allowFileAccess = false // web pages never get file access
                    }
                } catch (_: Throwable) { /* ignore */ }
                applyAutoplayPolicy(v, url)
                // Apply the desktop identity before first paint; reload once if it changed.
                if (v != null && url.startsWith("http")) {
                    val want = DesktopSites.wants(v.context, url, vm.state.value.desktopMode)
                    if (DesktopSites.applyIfNeeded(v, want)) {
                        val now = SystemClock.uptimeMillis()
                        // The timestamp is stored before loadUrl. shouldReload then sees a short
                        // interval on the restarted load and can refuse to loop.
                        if (DesktopSites.shouldReload(entry.lastMainMethod, now - entry.identityReloadAt)) {
                            entry.identityReloadAt = now
                            v.stopLoading()
                            v.loadUrl(url)
                            return // new navigation will fire its own onPageStarted
                        }
                    }
                }
                vm.onPageStarted(tabId, url)
                try { AppChrome.onPageStarted(tabId, url) } catch (_: Throwable) {}
                maybeRestoreScripts(entry, url)
                // A closed ad popup returns before page scripts, Shield and cache setup run.
                if (closeIfAdPopup(entry, url)) { try { v?.stopLoading() } catch (_: Throwable) {}; return }
                // Inject page scripts early unless already injected at start or the host is clean.
                try {
                    // Skipped when the scripts were already injected at start, so they do not run
                    // twice.
                    if (!entry.bgScriptAtStart && !isClean(url)){
                        v?.evaluateJavascript(BackgroundMedia.PAGE_JS, null)
                        v?.evaluateJavascript(ClickShield.JS, null)
                        v?.evaluateJavascript(Scriptlets.JS, null)
                        v?.evaluateJavascript(Scriptlets.COSMETIC_JS, null)
                    }
                } catch (_: Throwable) { /* best-effort */ }
                Shield.onMainFrame(tabId, url)
                if (isActive) com.norletia.pro.datasaver.DataSaver.onNewPage()
                // Cache mode per page: prefer cache in extreme data-saver mode, except on challenges.
                val ndc = com.norletia.pro.datasaver.DataSaver.modeFor(com.norletia.pro.shield.FilterEngine.hostOf(url.lowercase()))
                // Back-cache entries keep their current cache mode untouched.
                if (!entry.backCache) v?.settings?.cacheMode =
                    if (ndc == com.norletia.pro.datasaver.DataSaverMode.EXTREME && !entry.challenge) WebSettings.LOAD_CACHE_ELSE_NETWORK
                    else WebSettings.LOAD_DEFAULT
            } catch (_: Throwable) { /* ignore */ }
        }
    }
}
