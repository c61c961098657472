package com.norletia.pro.browser

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norletia.pro.diagnostics.NavTiming
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.privacy.SafeGuard
import java.util.LinkedHashMap

class TabWebViewManager(
    private val vm: BrowserViewModel
) {
    /**
     * Main-looper handler, used to post back navigation out of the WebView callback.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by tab id. Lookups here confirm that a WebView still belongs to its tab.
     */
    private val entries = LinkedHashMap<String, Entry>()

    inner class TabClient(val entry: Entry) : WebViewClient() {

        private fun probeBlankPage(
            client: TabClient,
            probeGen: Int,
            manager: TabWebViewManager,
            view: WebView,
            url: String
        ) {
            try {
                if (client.entry.probeGen != probeGen) return
                // Stale probes are dropped. A newer load bumps probeGen, and a tab whose entry now
                // holds a different WebView (or none) no longer owns this view.
                if (manager.entries[client.getTabId()]?.webView !== view) return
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

        private fun onProbeResult(
            client: TabClient,
            probeGen: Int,
            view: WebView,
            manager: TabWebViewManager,
            url: String,
            result: String
        ) {
            // evaluateJavascript hands back the value JSON-encoded, so the quoted string is
            // decoded before comparing.
            val verdict = decodeJsString(result)
            // Slow pages may still render later: re-check once after a delay
            // before reporting the page as blank.
            if (verdict == "blank" && client.entry.probeGen == probeGen) {
                // The re-check runs 3.5 s later and repeats both staleness checks. Only a second
                // 'blank' with the same probeGen is reported.
                view.postDelayed({ recheckProbe(client, probeGen, manager, view, url) }, 3500)
            }
        }

        private fun recheckProbe(
            client: TabClient,
            probeGen: Int,
            manager: TabWebViewManager,
            view: WebView,
            url: String
        ) {
            try {
                if (client.entry.probeGen != probeGen) return
                if (manager.entries[client.getTabId()]?.webView !== view) return
                view.evaluateJavascript("(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
                    "if((b.innerText||'').trim().length>0)return 'ok';" +
                    "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object,input,button,select,textarea,picture'))return 'ok';" +
                    "var cs=getComputedStyle(b);if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
                    "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';" +
                    "}catch(e){return 'ok';}})()") { result -> reportBlankPage(client, probeGen, manager, url, result) }
            } catch (_: Throwable) {
            }
        }

        private fun reportBlankPage(
            client: TabClient,
            probeGen: Int,
            manager: TabWebViewManager,
            url: String,
            result: String
        ) {
            if (decodeJsString(result) == "blank" && client.entry.probeGen == probeGen) {
                manager.vm.onBlankPage(client.getTabId(), url)
            }
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            // Resource loads are not fed to the detector while a security
            // challenge is showing on the active tab.
            try {
                // Only the active tab is muted during a challenge; background tabs keep feeding
                // the detector.
                if (isActive() && vm.state.value.challengeActive) return
                entry.detector.onLoadResource(url)
            } catch (_: Throwable) {
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val N0 = System.nanoTime()
            try {
                val _om0 = SystemClock.elapsedRealtime()
                val _ov = overrideInner(view, request)
                // Timing failures are swallowed so diagnostics never change the override result.
                try {
                    val d2 = SystemClock.elapsedRealtime() - _om0
                    NavTiming.slowHook("override", request?.url?.toString() ?: "", d2)
                    // Main-frame navigations that are not overridden start a timing record.
                    if (!_ov && request != null && request.isForMainFrame) NavTiming.begin(getTabId(), request.url.toString())
                } catch (_: Throwable) {}
                return _ov
            } finally {
                // Runs on every exit. Milliseconds are truncated, so 3.9 ms becomes 3 and is not
                // reported.
                val dt = (System.nanoTime() - N0) / 1_000_000; if (dt >= 4) { Perf.report("shouldOverrideUrlLoading", dt) }
            }
        }

        private fun overrideInner(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = try { request?.url?.toString() ?: "" } catch (_: Throwable) { return false }
            // Any exception lets the WebView load the URL unchanged.
            try {
            // Blank URLs load normally. In the check below, && binds before ||, so a challenge URL
            // passes through even on an inactive tab.
            if (url.isBlank()) return false
            // Challenge provider loads are never touched.
            if (isActive() && vm.state.value.challengeActive ||
                com.norletia.pro.browser.WebViewRecoveryPolicy.isSecurityChallengeUrl(url)) return false
            if (request?.isForMainFrame == true && (url.startsWith("http://") || url.startsWith("https://"))) {
                // .onion from a non-Tor tab opens in a Tor tab.
                if (com.norletia.pro.tor.Tor.isOnion(url) && !isTor(getTabId())) {
                    vm.openOnion(url)
                    return true
                }
                // Focus mode: blocked domains can't be reached.
                if (com.norletia.pro.premium.Focus.blocks(url)) {
                    vm.toast("Focus mode: ${android.net.Uri.parse(url).host} is blocked until the timer ends")
                    return true
                }
                // HTTPS-Only: Tor tab main-frame http is upgraded.
                if (isTor(getTabId())) {
                    val upgraded = com.norletia.pro.tor.Tor.httpsOnly(url)
                    // The original load is cancelled and the upgraded URL is loaded in its place.
                    if (upgraded != url) { view?.loadUrl(upgraded); return true }
                }
                // Play Store links are handled by the view model.
                if (vm.playStoreLink(url)) return true
            }
            // Non-web schemes.
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("about:")) {
                // Store links go to the external app handler.
                if (url.startsWith("intent:") || url.startsWith("market:")) {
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
                    // Reached only for a scheme of 2 to 31 characters starting with a letter, such
                    // as "foo:". A one-letter scheme like "x:" fails the pattern and is cancelled
                    // below.
                    vm.onExternalScheme(url, request?.hasGesture() == true)
                    return true
                }
                // javascript: loads in the WebView; everything else left is cancelled.
                return !url.startsWith("javascript:")
            }
            // Safe mode: blocked destinations show the blocked page.
            if (vm.state.value.safeMode && com.norletia.pro.privacy.SafeGuard.blocks(url)) {
                showSafeBlocked(view, url)
                return true
            }
            // Safe mode: main-frame search URLs are rewritten to SafeSearch.
            if (vm.state.value.safeMode && request?.isForMainFrame == true) {
                val forced = com.norletia.pro.privacy.SafeGuard.safeSearch(url)
                // Only a changed URL is reloaded; an unchanged one continues normally.
                if (forced != url) { view?.loadUrl(forced); return true }
            }
            val cur = view?.url.orEmpty()
            if (request != null && request.isForMainFrame) {
                val now = android.os.SystemClock.uptimeMillis()
                val prevRequested = entry.lastRequestedMain

                // Search-result redirect links are unwrapped and the target is
                // loaded directly, with the search page as referer.
                if (!request.isRedirect || SerpLinks.isRedirector(prevRequested)) {
                    val unwrapped = SerpLinks.unwrap(url)
                    if (unwrapped != null && unwrapped != url &&
                        (!vm.state.value.safeMode || !SafeGuard.blocks(unwrapped))) {
                        // The unwrapped target is recorded as the last request and as a tapped URL
                        // with a fresh tap time. If safe mode blocks it, no unwrapping happens and
                        // the original URL goes through the usual checks.
                        entry.lastRequestedMain = unwrapped
                        entry.tapUrls = entry.tapUrls + unwrapped
                        entry.tapAt = now
                        view?.loadUrl(
                            if (vm.state.value.safeMode) com.norletia.pro.privacy.SafeGuard.safeSearch(unwrapped) else unwrapped,
                            mapOf("Referer" to SerpLinks.refererFor(url)))
                        return true
                    }
                }
                // Recorded before the guards below, so the next redirect sees this URL as
                // prevRequested even if this navigation is stopped.
                entry.lastRequestedMain = url

                if (vm.redirectGuardBlocks(getTabId(), url, request.hasGesture())) {
                    vm.onMainFrameStopped(getTabId())
                    return true
                }

                if (closeIfAdPopup(entry, url)) return true

                // Shield state follows the page being left, falling back to the tab's stored URL
                // while the view has none.
                val shield = vm.shieldActiveFor(cur.ifBlank { vm.tabUrl(getTabId()) })
                // A redirect through a search redirector shortly after a tap counts
                // as user-initiated.
                val freshTap = request.isRedirect &&
                        SerpLinks.isRedirector(prevRequested) &&
                        msSinceTap(entry) in 0..5000
                // The trust window end is inclusive. A tap age outside 0 to 5000 ms, including a
                // negative one, is never a fresh tap.
                val recent = now <= entry.trustUntil || freshTap
                val adNav = NavPolicy.blockAdNavigation(
                    url = url,
                    shield = shield,
                    tapUrls = entry.tapUrls,
                    tapAge = msSinceTap(entry),
                    recent = recent,
                    hasGesture = request.hasGesture(),
                    redirect = try { request.isRedirect } catch (_: Throwable) { false },
                )
                if (adNav) {
                    vm.incrementBlocked()
                    runCatching { com.norletia.pro.shield.Shield.onPopupBlocked(getTabId()) }
                    vm.softStatus("Shield stopped a redirect to an ad network")
                    vm.onMainFrameStopped(getTabId())
                    return true
                }
                // Navigations to ad hosts grant a ten-second trust window.
                if (shield && NavPolicy.isAdHost(url)) entry.trustUntil = now + 10_000

                // The current document is the committed doc URL, or the last commit.
                val docUrl = entry.docUrl.ifBlank { entry.lastCommitUrl }
                // docAt comes from the same source as docUrl, so hop timing is measured from the
                // document actually compared.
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
                if (hop) vm.markHop(getTabId(), cur)
                // A user gesture ends the back cache.
                if (request.hasGesture() && entry.backCache) endBackCache(entry)
                // An automatic hop right after going back is a bounce: go back again.
                if (hop && NavPolicy.isBackBounce(now - entry.backAt, entry.backBounces, entry.lastTouchAt > entry.backAt)) {
                    entry.backBounces += 1
                    entry.backAt = now
                    entry.bouncePending = true
                    // GoBack is posted so it runs after this callback returns, and returning true
                    // cancels the hop itself. backAt is reset so the next bounce is timed from
                    // this one.
                    main.post { runCatching { dispatch(getTabId(), WebCommand.GoBack) } }
                    return true
                }
            }
            return false
            } catch (_: Throwable) { return false }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // Intercepts are reported to Perf at 20 ms or more, against 4 ms for overrides.
            val N0 = System.nanoTime()
            try { val _d = android.os.SystemClock.elapsedRealtime()
            val out = interceptInner(request)
            // Main-frame intercept time is logged separately, while slowHook gets every request.
            try { _d.let { val dt2 = android.os.SystemClock.elapsedRealtime() - it; val u = request?.url?.toString() ?: ""; if (request?.isForMainFrame == true) com.norletia.pro.diagnostics.NavTiming.mainIntercept(getTabId(), u, dt2); com.norletia.pro.diagnostics.NavTiming.slowHook("intercept", u, dt2) } } catch (_: Throwable) {}
            // Tor tabs re-fetch the request through Tor, unless the interceptor
            // blocked it.
            if (request != null && isTor(entry.tabId) && !com.norletia.pro.tor.TorFetch.isBlock(out)) {
                return com.norletia.pro.tor.TorFetch.fetch(request, "Mozilla/5.0 (Android 10; Mobile; rv:140.0) Gecko/140.0 Firefox/140.0")
            }
            return out
            } finally { val _dt = (System.nanoTime() - N0) / 1_000_000; if (_dt >= 20) com.norletia.pro.diagnostics.Perf.report("shouldInterceptRequest", _dt) }
        }

    }
}
