package com.norletia.pro.browser

import android.app.Application
import android.content.ComponentCallbacks2
import android.net.http.SslError
import android.os.Handler
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norletia.pro.diagnostics.CrashReporter
import com.norletia.pro.translate.PageTranslator
import java.util.LinkedHashMap

class TabWebViewManager(
    private val app: Application,
    private val vm: BrowserViewModel,
    private val mainHandler: Handler,
) {
    private val entries = LinkedHashMap<String, Entry>()

    inner class TabClient(private val entry: Entry) : WebViewClient() {

        /**
         * Reports an SSL error for this tab as a load error with a readable reason.
         */
        private fun showSslError(view: WebView?, error: SslError?) {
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
            try { entry.probeGen++ } catch (_: Throwable) {}
            try { dropFullscreenOf(tabId) } catch (_: Throwable) {}
            try { (view?.parent as? ViewGroup)?.removeView(view) } catch (_: Throwable) {}
            // The URL is read before destroy(tabId) runs, while the tab can still report it.
            val goneUrl = try { vm.tabUrl(tabId) } catch (_: Throwable) { "" }
            try { CrashReporter.recordRendererGone(app, goneUrl, crashed, entries.size) } catch (_: Throwable) {}
            // Teardown and the view-model update run on a later main-loop turn, after this
            // callback has already returned true.
            mainHandler.post {
                try {
                    destroy(tabId)
                    vm.onTabRendererGone(tabId, goneUrl, crashed)
                    // A real crash stops here; only a renderer killed without crashing goes on to
                    // trim memory.
                    if (crashed) return@post
                } catch (t: Throwable) {
                    CrashLog.record(app, "renderer-gone recovery", t)
                    return@post
                }
                // A renderer killed without a crash points at memory pressure: free what we can.
                try { trimForMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) } catch (_: Throwable) {}
            }
            return true
        }

        /**
         * Main-frame load failure. A failure is retried automatically (once per error, at most
         * twice a minute); a persistent failure becomes a typed error for the tab.
         */
        private fun handleMainFrameError(view: WebView?, failingUrl: String, category: String) {
            // Blank, about: and data: URLs are not retried or reported.
            if (failingUrl.isBlank() || failingUrl.startsWith("about:") || failingUrl.startsWith("data:")) {
                return
            }
            val pageTitle = runCatching { view?.title }.getOrNull()
            // A challenge flag only counts for the active tab.
            val challengeActive = isActive && vm.state.value.challengeActive
            val isBlockedSearchSurface =
                WebViewRecoveryPolicy.isSecurityChallenge(failingUrl, pageTitle)
                    || PageTranslator.isGoogleTranslateWrapperUrl(failingUrl)
                    || WebViewRecoveryPolicy.isGoogleSearchOrCaptchaUrl(failingUrl)
                    || WebViewRecoveryPolicy.isRateLimitReason(category)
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
            if (isTor(tabId)) { // Tor tabs get the Tor-aware error page below (back off, new circuit)
                torError(view, failingUrl, category)
                return
            }
            // A DNS failure is often a mistyped address: try a fixed-up address first.
            if (category.contains("NAME_NOT_RESOLVED", ignoreCase = true)
                || category.contains("host", ignoreCase = true)) {
                UrlFix.fixInput(failingUrl)?.let { rescued ->
                    if (rescued != failingUrl) {
                        vm.toast("Address fixed: ${android.net.Uri.parse(rescued).host}")
                        view?.loadUrl(rescued); return
                    }
                }
                // A bad host that can't be fixed is handed to the search engine instead.
                UrlFix.badHost(failingUrl)?.let { term ->
                    vm.toast("\"$term\" is not a full web address — searching it")
                    view?.loadUrl(
                        "https://www.google.com/search?q=" + android.net.Uri.encode(term)
                    )
                    return
                }
            }
            // Capped retries: a site that keeps dropping connections must not spin the app.
            val now = android.os.SystemClock.uptimeMillis()
            // The window uses uptimeMillis, so wall-clock changes cannot stretch or shorten it.
            if (now - entry.retryWindowStart > 60_000L) {
                entry.retryWindowStart = now; entry.retriesInWindow = 0
            }
            // One automatic retry per failure, and at most two in any 60 s window. For example,
            // two failures on different URLs within 60 s each get a retry, and a third failure in
            // that window is reported at once.
            if (entry.retryCount < 1 && entry.retriesInWindow < 2) {
                entry.retryCount++
                entry.retriesInWindow++
                view?.postDelayed({ runCatching { view.loadUrl(failingUrl) } }, 600)
            } else {
                // Resetting here means the next failure starts over with its one retry.
                entry.retryCount = 0
                vm.onTabLoadError(tabId, failingUrl, "network", category.ifBlank { "Network error" })
            }
        }

        /** A Tor load failure shows the Tor error page and reloads after a back-off, following
         *  the retry schedule, while the page tells the user what Tor is doing. */
        private fun torError(view: WebView?, failingUrl: String, reason: String) {
            if (view == null) return
            // A different URL restarts the retry schedule from its first delay.
            if (failingUrl != torTriesUrl) { torTriesUrl = failingUrl; torTries = 0 }
            val isOnion = com.norletia.pro.tor.Tor.isOnion(failingUrl)
            val schedule = com.norletia.pro.tor.Tor.retryDelays(isOnion)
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
            // A null delay means the schedule is used up, so no reload is posted and the count
            // starts over.
            val delay = schedule.getOrNull(torTries)
            if (delay != null) {
                torTries++
                view.postDelayed({
                    runCatching {
                        // After repeated failures, ask Tor for a new circuit before reloading.
                        if (torTries >= 2 && com.norletia.pro.tor.Tor.status.value.ready) {
                            com.norletia.pro.tor.Tor.newIdentity()
                        }
                        // If Tor is not ready, the same URL goes back through torError, and
                        // torTries keeps counting because the URL is unchanged.
                        if (com.norletia.pro.tor.Tor.status.value.ready) view.loadUrl(failingUrl)
                        else torError(view, failingUrl, "Waiting for Tor to connect")
                    }
                }, delay)
            } else torTries = 0
            vm.onTorLoadError(tabId, failingUrl, reason)
        }
        private var torTries = 0
        private var torTriesUrl: String? = null

    }
}
