package com.norletia.pro.browser

import android.app.Application
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewFeature
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.extensions.store.ExtRuntime
import com.norletia.pro.keyboard.NxtKb
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.media.MediaDetector
import com.norletia.pro.net.ProxyGuard
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.HidePresence
import com.norletia.pro.shield.Shield
import com.norletia.pro.tor.Tor
import com.norletia.pro.vpn.VpnManager
import java.util.LinkedHashMap

class TabWebViewManager(private val app: Application, private val vm: BrowserViewModel) {
    private val ctxWrapper = MutableContextWrapper(app)
    private val main = Handler(Looper.getMainLooper())
    private val entries = LinkedHashMap<String, Entry>()
    /** Set once [installServiceWorkerFilter] has run; it is installed lazily from [obtain]. */
    @Volatile private var swInstalled = false

    /**
     * Three seconds after a restored tab starts loading: if its web view still needs the
     * tab's URL, load it; once the page has finished loading, report it via
     * [BrowserViewModel.onBlankPage] when it shows no content. Never throws.
     */
    private fun watchRestored(tabId: String, wv: WebView) {
        main.postDelayed({
            try {
                // The tab may have been closed or rebuilt during the three-second delay; only the
                // exact web view captured here may be loaded or judged.
                if (entries[tabId]?.webView !== wv) return@postDelayed
                val url = vm.tabUrl(tabId)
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
                        // The script result arrives later still, so the entry is looked up again
                        // and must still hold this same web view before a blank page is reported.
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
        // With no live web view, the view model rebuilds the tab and the url is not loaded here.
        val e = entries[tabId] ?: run {
            // No live web view for this tab: ask the view model to rebuild it.
            vm.materializeTab(tabId)
            return
        }
        try {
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
        val e = entries[tabId] ?: return
        val wv = e.webView
        // The web view is captured now, so a view rebuilt during the 900 ms delay is skipped
        // instead of judged.
        main.postDelayed({
            try {
                val e2 = entries[tabId] ?: return@postDelayed
                if (e2.webView !== wv) return@postDelayed
                if (wv.progress < 100) return@postDelayed // still loading - don't judge yet
                val url = vm.tabUrl(tabId)
                // Unlike the restore watch, a view that still needs the tab's URL is reported as
                // blank rather than loaded here.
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

    fun obtain(tabId: String, restoreScrollY: Int = 0): WebView? {
        // A tab that is already live gets a fresh lastUsed time and is returned as it is, without
        // any of the wiring below.
        entries[tabId]?.let { it.lastUsed = SystemClock.uptimeMillis(); return it.webView }
        // Make sure the play poll is running before any create/restore work.
        startPlayPoll()
        // Let ProxyGuard check the main proxy state against the VPN connection.
        try { ProxyGuard.ensureMainClear(VpnManager.connected()) } catch (_: Throwable) {}
        // If construction fails, the web view is marked broken with a reason (the class name when
        // there is no message), and no entry is created.
        val wv = try { BgWebView(ctxWrapper).apply { keepAlive = ObtainWvKeepAlive(tabId) } }
            catch (t: Throwable) {
                vm.setWebViewBroken(true, t.message ?: t.javaClass.simpleName)
                return null
            }
        // Isolate Tor and incognito tabs right after construction, before any of the
        // client/JS wiring happens.
        val tor = isTor(tabId)
        // Tor takes precedence; incognito container isolation applies only to tabs that are not
        // Tor.
        if (tor) try { Tor.isolate(wv) } catch (_: Throwable) {}
        else if (isIncognito(tabId)) try { Containers.isolate(wv, tabId) } catch (_: Throwable) {}
        try { applySafeSettings(wv, vm.state.value.desktopMode) } catch (_: Throwable) {}
        // Runs after applySafeSettings, so those settings cannot overwrite what Tor.harden sets.
        if (tor) try { Tor.harden(wv) } catch (_: Throwable) {}
        // Hand the user agent from the settings to the download request headers.
        try { RequestHeaders.setWebViewUserAgent(wv.settings.userAgentString) } catch (_: Throwable) {}
        // Important renderer priority, waived while the view is not visible.
        try { wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true) } catch (_: Throwable) {}
        // No extra view layer, and no off-screen prerasterization.
        try { wv.setLayerType(View.LAYER_TYPE_NONE, null) } catch (_: Throwable) {}
        try { wv.settings.setOffscreenPreRaster(false) } catch (_: Throwable) {}
        try { CookieCompat.accept(wv) } catch (_: Throwable) {}
        // Tor tabs skip both the third-party cookie rule and the incognito settings below.
        if (!tor && HidePresence.blockThirdPartyCookies(isIncognito(tabId))) {
            try { CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false) } catch (_: Throwable) {}
        }
        // All incognito settings share one try, so a failure stops the settings after it.
        if (!tor && isIncognito(tabId)) {
            try {
                wv.settings.userAgentString = HidePresence.minimalUa(wv.settings.userAgentString)
                wv.settings.setSaveFormData(false)
                @Suppress("DEPRECATION") wv.settings.setSavePassword(false)
                @Suppress("DEPRECATION") wv.settings.setGeolocationEnabled(false)
                wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            } catch (_: Throwable) {}
        }
        try { wv.settings.textZoom = vm.state.value.textZoomPercent
            wv.settings.loadsImagesAutomatically = vm.state.value.showImages
            // The two image flags are always set as opposites of each other from the same
            // preference.
            wv.settings.blockNetworkImage = !vm.state.value.showImages } catch (_: Throwable) {}
        wv.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val det = MediaDetector()
        val e = Entry(tabId, wv, det)
        // The scroll restore is kept on the entry so it can be applied later.
        e.pendingScrollY = restoreScrollY
        // The active tab is checked each time the listener fires, so a tab that is active later
        // still reports media.
        det.listener = { list ->
            // Only update UI when this tab is the active one
            if (vm.state.value.activeTabId == tabId) vm.onNetworkMedia(tabId, list)
        }
        wv.webViewClient = TabClient(e)
        wv.webChromeClient = TabChromeClient(e)
        installDownloadListener(e)
        installGestures(e)
        installImageLongPress(e)
        try { wv.addJavascriptInterface(NxtAssistBridge(wv), "NxtAssist") } catch (_: Throwable) {}
        // Register the NxtKb keyboard bridge for form fields inside this web view.
        try { NxtKb.register(wv) } catch (_: Throwable) {}
        // Keep the web view itself out of system autofill.
        try { wv.isImportantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO } catch (_: Throwable) {}
        // Browser-extension bridge; skipped for Tor tabs.
        if (!isTor(tabId)) {
            try {
                wv.addJavascriptInterface(
                    ExtRuntime.Bridge("tab:$tabId", tabId, null),
                    "NxtExtBridge")
            } catch (_: Throwable) {}
        }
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
        installServiceWorkerFilter()
        // The entry is registered only after all wiring succeeds; a later obtain for this tab
        // returns it from the fast path.
        entries[tabId] = e
        // Hook BackgroundMedia once: media changes refresh the renderer priorities
        // on the main thread.
        if (BackgroundMedia.onChange == null) {
            // BackgroundMedia.onChange is shared, so it is set only when empty, and priority
            // refreshes are posted to the main thread.
            BackgroundMedia.onChange = { main.post { try { refreshPriority() } catch (_: Throwable) {} } }
        }
        // The web view was created: clear the broken state.
        vm.setWebViewBroken(false, null)
        trimLru(tabId)
        // Tell the view model that the set of web views changed. Fully guarded.
        try { vm.onWebViewSetChanged() } catch (_: Throwable) {}
        return wv
    }
    // One-shot install of a service worker client so requests made by service workers
    // go through the shield. Called lazily from obtain().
    private fun installServiceWorkerFilter() {
        // The flag is set before any work, so an unsupported WebView or a failed install is never
        // retried.
        if (swInstalled) return
        swInstalled = true
        try {
            val basic = WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)
            val interception = WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)
            // Both features are required; with only basic service worker support, nothing is
            // installed.
            if (!basic || !interception) return
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                    return try {
                        val url = request.url?.toString().orEmpty()
                        // Service worker requests are not tied to a web view, so the active tab's
                        // URL is used as the page they belong to.
                        val ref = vm.tabUrl(vm.state.value.activeTabId ?: "")
                        // Challenge and captcha hosts are never filtered.
                        val lower = url.lowercase()
                        // The match is a plain substring test on the whole URL, so a listed name
                        // in the path or query also skips filtering.
                        val scanHeavyFallback = url.startsWith("http") && (
                            lower.contains("challenges.cloudflare.com") ||
                                lower.contains("recaptcha") ||
                                lower.contains("hcaptcha.com")
                        )
                        // Non-http URLs and challenge URLs are passed through with no response of
                        // our own.
                        if (!url.startsWith("http") || scanHeavyFallback) null
                        // HarmGuard applies regardless of the shield toggle; ad and tracker
                        // blocking only where the shield is active for the tab's page.
                        else if (HarmGuard.check(url) != null) emptyBlockedResponse()
                        else if (ref.startsWith("http") && vm.shieldActiveFor(ref) &&
                                (NavPolicy.isAdHost(url) || Shield.classify(url, ref) != null)) {
                            // Only shield blocks are counted; HarmGuard blocks above leave the
                            // counter unchanged.
                            vm.incrementBlocked(); emptyBlockedResponse()
                        }
                        else null
                    } catch (_: Throwable) { null }
                }
            })
        } catch (_: Throwable) { /* WebView without SW support - safe no-op */ }
    }

}
