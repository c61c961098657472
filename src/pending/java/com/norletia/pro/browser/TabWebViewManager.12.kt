package com.norletia.pro.browser

import android.net.http.SslError
import android.os.Handler
import android.os.SystemClock
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.datasaver.DataSaverMode
import com.norletia.pro.datasaver.ResType
import com.norletia.pro.downloads.CapturedHeaders
import com.norletia.pro.extensions.store.Dnr
import com.norletia.pro.extensions.store.ExtRuntime
import com.norletia.pro.extensions.store.ExtStore
import com.norletia.pro.net.SecureDns
import com.norletia.pro.privacy.FamilyDns
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.HidePresence
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.shield.FilterEngine
import com.norletia.pro.shield.Shield
import com.norletia.pro.tor.Tor
import com.norletia.pro.translate.PageTranslator
import java.io.ByteArrayInputStream

class TabWebViewManager(
    private val vm: BrowserViewModel,
    private val main: Handler,
) {
    /**
     * The WebViewClient of one tab entry, handling certificate errors, request filtering and
     * main-frame errors.
     */
    inner class TabClient(private val entry: Entry) : WebViewClient() {

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // If neither URL is known, the host is empty, and an empty host is never allowed to
            // proceed or retried over Secure DNS.
            val failing = error?.url ?: view?.url.orEmpty()
            val host = SecureDns.hostOf(failing)
            // User previously chose to proceed unsafely for this host: honour it.
            if (host.isNotEmpty() && host in SecureDns.unsafeAllowed) {
                try { handler?.proceed() } catch (_: Throwable) {}; return
            }
            // Default: never proceed on a cert error unless the user explicitly did.
            try { handler?.cancel() } catch (_: Throwable) {}
            // A cert failure of a sub-resource on another host is only cancelled,
            // without a warning for the page.
            if (!NavPolicy.sslErrorIsForDocument(host, listOf(
                    vm.tabUrl(tabId), entry.lastMainUrl, entry.lastRequestedMain,
                    try { view?.url } catch (_: Throwable) { null }))) {
                // The request was already cancelled above. This return only suppresses the page
                // overlay.
                return
            }
            // A host-name mismatch may come from tampered DNS: when Secure DNS is on,
            // resolve the host over it and load it that way instead of warning.
            if (error != null && error.primaryError == SslError.SSL_IDMISMATCH &&
                SecureDns.mode != SecureDns.Mode.OFF && host.isNotEmpty() &&
                host !in SecureDns.dohHosts && failing.startsWith("https://")) {
                // Resolving is blocking network work, so it runs on its own daemon thread, which
                // does not keep the process alive.
                Thread {
                    // Resolve over Secure DNS first — if the name is unreachable on
                    // this link we can't load it via DoH either, so surface the
                    // original warning overlay instead of leaving a spinner.
                    val addrs = try { SecureDns.resolve(host) } catch (_: Throwable) { emptyList() }
                    // WebView and view-model calls must run on the main thread, so the result is
                    // posted back there.
                    main.post {
                        if (addrs.isEmpty()) {
                            showSslError(view, error)
                        } else {
                            // The host is recorded before the retry so the retry goes over Secure
                            // DNS, and a second name mismatch for the same host fails the dohHosts
                            // check and shows the warning instead of retrying again.
                            SecureDns.dohHosts.add(host)
                            vm.softStatus("Loading $host with Secure DNS (${SecureDns.mode.label})")
                            val cur = vm.tabUrl(tabId)
                            try {
                                val w = view ?: entry.webView
                                // With no tab URL known, the failing URL is loaded directly.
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
                // Returning here leaves the warning to the posted block, which shows it only when
                // resolving fails.
                return
            }
            showSslError(view, error)
        }

        /**
         * Checks run in a fixed order and the first match answers the request. A null result lets
         * WebView load normally, and any exception also falls through to a normal load.
         */
        private fun interceptInner(
            request: WebResourceRequest?,
        ): WebResourceResponse? {
            try {
                val url = request?.url?.toString().orEmpty()

                // Remember the top-level request method.
                if (request != null && request.isForMainFrame) {
                    // A null method is recorded as GET.
                    entry.lastMainMethod = request.method ?: "GET"
                }

                // Tor tabs load nothing until Tor is ready.
                if (isTor(entry.tabId)) {
                    // This blocks the request thread for up to 120 000 ms (two minutes) while Tor
                    // starts. If Tor is still not ready, every request of the tab is answered
                    // empty.
                    val tr = Tor.awaitReady(120_000L)
                    if (!tr.ready) {
                        return emptyBlockedResponse()
                    }
                }

                // Tor tabs refuse clear-text subresources.
                if ((request == null || !request.isForMainFrame) &&
                    isTor(entry.tabId) && Tor.blocksInsecure(url)) {
                    return emptyBlockedResponse()
                }

                // The user explicitly chose "Proceed anyway": allow the page's main frame
                // while the bypass lasts. Sub-resources still get blocked so the bad
                // domain can't load images/scripts under it.
                val bypassed = request?.isForMainFrame == true &&
                    HarmGuard.inBypass(SystemClock.uptimeMillis())

                // The bypass covers only the main frame. Sub-resources are still checked.
                if (!bypassed && (url.startsWith("http://") || url.startsWith("https://"))) {
                    HarmGuard.check(url)?.let { kind ->
                        if (request != null && request.isForMainFrame) {
                            // Show the "malicious website" alert for the MAIN frame only —
                            // never for sub-resources, so one bad page raises one dialog.
                            val u = url
                            // The dialog is raised on the main thread, while the block page is
                            // returned inline.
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
                        // sg.blocks is checked first, so FamilyDns is asked only when the local
                        // filter lets the URL through.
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
                    if (ExtRuntime.isExtUrl(url)) {
                        // Extension URLs are answered here and never reach Shield or Secure DNS.
                        return ExtRuntime.serve(url, "content")
                    }
                    val isMain = request?.isForMainFrame == true
                    // The page URL is passed as initiator only for sub-resources of an http(s)
                    // document. Otherwise it is null.
                    if (url.startsWith("http") &&
                        ExtStore.blocks(url, if (isMain || !entry.docUrl.startsWith("http")) null else entry.docUrl,
                            Dnr.guessType(url, isMain, request?.requestHeaders?.get("Accept")),
                            isIncognito(entry.tabId), false)
                    ) return emptyBlockedResponse()
                }

                // Captcha / security-challenge requests are passed through untouched.
                val challengeUrl = url.lowercase()
                val trustedChallengeRequest = WebViewRecoveryPolicy.isSecurityChallengeUrl(url)
                        || challengeUrl.contains("challenges.cloudflare.com")
                        || challengeUrl.contains("turnstile")
                        || challengeUrl.contains("cdn-cgi/")
                        || challengeUrl.contains("recaptcha")
                        || challengeUrl.contains("hcaptcha.com")
                // Challenge requests skip header capture, Shield and Secure DNS entirely.
                if (trustedChallengeRequest) return null
                // Record the request headers for later downloads.
                runCatching {
                    // A failure to capture headers must not stop the filtering below.
                    CapturedHeaders.capture(url, request?.requestHeaders)
                }
                val tabUrl = vm.tabUrl(tabId)
                // Requests of a tab showing a challenge page stay unprotected.
                if (ShieldGate.challengeExempt(
                    entry.challenge,
                    WebViewRecoveryPolicy.isSecurityChallengeUrl(tabUrl),
                )) return null
                // A clean tab always returns from this branch, so its requests skip the detector,
                // Secure DNS, HidePresence and Data Saver.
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
                // No Secure DNS proxying while Tor owns the network.
                val dohProxy = !Tor.owning &&
                    SecureDns.shouldProxy(SecureDns.mode, SecureDns.dohHosts, url, request?.method)
                // The main frame returns here, so it is never blocked by Shield, HidePresence or
                // Data Saver. Only the Secure DNS decision applies to it.
                if (request != null && request.isForMainFrame)
                    return if (dohProxy) SecureDns.fetch(request) else null

                // Shield: block third-party trackers / ads and report each request.
                val isDocReq = NavPolicy.isDocumentRequest(
                    request?.requestHeaders?.get("Accept"))
                val targetSite = NavPolicy.siteOf(url)
                // A blank target site counts as another page here, so Shield may still classify
                // it. The clean-tab branch above treats a blank site as same-site and lets it
                // through.
                val samePage = targetSite.isNotBlank() &&
                    targetSite == NavPolicy.siteOf(tabUrl)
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
                    // HidePresence blocks are reported to Shield as trackers.
                    Shield.onRequest(tabId, url, tabUrl, FilterEngine.Category.TRACKER)
                    vm.incrementBlocked()
                    return if (request?.requestHeaders?.get("Accept")?.startsWith("image/") == true)
                        transparentImageResponse() else emptyBlockedResponse()
                }
                // Allowed requests are reported too, with a null category.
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
                if (saverMode != DataSaverMode.OFF) {
                    val resType = DataSaver.classify(url, request?.requestHeaders?.get("Accept"))
                    val eng = FilterEngine.hostOf(url.lowercase())
                    val pageHost = FilterEngine.hostOf(tabUrl.lowercase())
                    if (DataSaver.shouldBlockRequest(saverMode, resType, tabUrl, pageHost, eng)) {
                        Shield.onDataSaverBlocked(tabId)
                        DataSaver.onBlocked(url, request?.requestHeaders)
                        // An image gets a transparent image so the page shows no broken-image box.
                        return if (resType == ResType.IMAGE) transparentImageResponse() else emptyBlockedResponse()
                    }
                }

                // Secure-DNS proxy of an allowed subresource.
                return if (dohProxy && request != null) SecureDns.fetch(request) else null
            } catch (_: Throwable) {}
            return null
        }

        // Main-frame load errors are handled by handleMainFrameError.
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // The deprecated overload reports only main-frame errors, so no frame check is needed
            // here.
            try { handleMainFrameError(view, failingUrl.orEmpty(), description.orEmpty()) } catch (_: Throwable) {}
        }
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            try {
                // Sub-resource errors are ignored.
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
                // A missing response gives status 0 and is ignored, as is any status below 400.
                if (status < 400) return
                val url = request.url?.toString().orEmpty()
                val interestingGoogle =
                    WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(url) ||
                        WebViewRecoveryPolicy.isSecurityChallenge(url, view?.title) ||
                        (isActive() && vm.state.value.challengeActive) ||
                        PageTranslator.isGoogleTranslateWrapperUrl(url)
                if (interestingGoogle && isActive() && WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(url)) {
                    // This runs only for the active tab on a Google search or captcha URL. The
                    // flag marks an HTTP 429 (too many requests).
                    vm.onGoogleSearchBlocked(url, status == 429)
                }
            } catch (_: Throwable) {}
        }
    }

}
