package com.norletia.pro.browser

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.downloads.DownloadAnyway
import com.norletia.pro.media.FullscreenZoom
import com.norletia.pro.media.MediaDetector
import com.norletia.pro.media.WebVideoGestures
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.shield.FilterEngine
import com.norletia.pro.shield.Shield
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class TabWebViewManager(private val app: Application, internal val vm: BrowserViewModel) {

    internal val main = Handler(Looper.getMainLooper())

    /**
     * Access-ordered map: iteration runs from least to most recently used, and every get() counts
     * as a use, so plain lookups reorder it.
     */
    internal val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)

    private val priorityWaived = HashMap<String, Boolean>()

    private val transparentPoster: Bitmap by lazy {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    fun pipPausePage(tabId: String) {
        val wv = entries[tabId]?.webView ?: return
        runCatching { wv.evaluateJavascript(pipKeepJs("hold", -1L, 0L), null) }
        runCatching {
            // Passing true lets the renderer priority drop while the view is not visible. The tab
            // is recorded only if this call did not throw.
            wv.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, true,
            )
            priorityWaived[tabId] = true
        }
    }

    fun pipResumePage(tabId: String, posMs: Long, playing: Boolean) {
        runCatching {
            entries[tabId]?.webView?.evaluateJavascript(
                pipResumePageJs(posMs, playing), null,
            )
        }
        // Cleared before refreshPriority runs, so this tab is no longer marked as waived when
        // priorities are recomputed.
        priorityWaived.remove(tabId)
        runCatching { refreshPriority() }
    }

    // Closes a pop-up tab the user did not open when the nav policy judges it an ad;
    // if the pop-up pointed at a file, that file is handed to the downloader instead.
    private fun closeIfAdPopup(e: Entry, url: String): Boolean {
        if (vm.isUserOpenedTab(e.tabId)) return false
        val openerId = vm.popupOpenerOf(e.tabId) ?: return false
        // A blank opener URL falls back to the pop-up URL when deciding whether the shield is
        // active.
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
            // The first pop-up that is kept sets this flag, which is passed back to NavPolicy on
            // later checks.
            e.popupFirstKept = true
            return false
        }
        runCatching { Shield.onPopupBlocked(openerId) }
        vm.incrementBlocked()
        // Closing is posted, so the tab is removed on a later main-loop turn rather than during
        // this call.
        main.post {
            runCatching {
                vm.closePopupTab(e.tabId)
                vm.softStatus("Shield closed an ad pop-up")
            }
        }
        if (!NavPolicy.isKnownAdNetwork(url)) {
            val openerUrl = vm.tabUrl(openerId).takeIf { it.startsWith("http") }
            // Long.MAX_VALUE stands for "no known gesture" when the opener has no entry.
            val sinceGesture = entries[openerId]?.let { msSinceTouch(it) } ?: Long.MAX_VALUE
            // The file probe runs off the main thread and hands its result back on main. As a
            // daemon it does not hold the JVM open.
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

    private fun popupFileToDownloader(hit: DownloadAnyway.FileHit, openerUrl: String?, msSinceGesture: Long) {
        val fileName = URLUtil.guessFileName(hit.url, hit.disposition, hit.mime)
        val verdict = HarmGuard.judgeDownload(hit.url, fileName, openerUrl, msSinceGesture)
        // A non-Ok verdict downloads only through the alert's callback, which passes the extra
        // true flag. A null alert means nothing is downloaded.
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
        // A tab without an entry falls back to a plain navigation, so no history clearing is
        // armed.
        val entry = entries[tabId] ?: run {
            vm.navigateTo(url)
            return
        }
        entry.clearHistoryFor = url
        entry.clearHistoryUntil = SystemClock.uptimeMillis() + 20_000L
        runCatching { entry.webView.loadUrl(url) }
    }

    fun resumeAll() {
        for (entry in entries.values) {
            runCatching { entry.webView.onResume() }
        }
    }

    fun applyToAll(block: (WebView) -> Unit) {
        for (entry in entries.values) {
            runCatching { block(entry.webView) }
        }
    }

    fun dispatch(tabId: String, cmd: WebCommand) {
        main.post {
            try {
                // Only LoadUrl goes through obtain, with the pending scroll. Every other command
                // uses peek, and a null view drops the command.
                val view = if (cmd is WebCommand.LoadUrl) {
                    obtain(tabId, vm.pendingScrollFor(tabId))
                } else {
                    peek(tabId)
                }
                if (view == null) {
                    if (cmd is WebCommand.GoBack && tabId == vm.state.value.activeTabId) {
                        vm.onCannotGoBack()
                    }
                    return@post
                }
                touch(tabId)
                WebCommandExecutor.execute(vm, this, tabId, view, cmd)
            } catch (t: Throwable) {
                // Errors are recorded and swallowed, so one failing command cannot break the
                // posted queue.
                CrashLog.record(app, "dispatch " + cmd.javaClass.simpleName, t)
            }
        }
    }

    // Hosts on the autoplay list may start media without a user gesture.
    internal fun applyAutoplayPolicy(view: WebView?, url: String) {
        val host = FilterEngine.hostOf(url.lowercase(Locale.ROOT))
        // A host matches exactly or as a subdomain. For example, "m.example.com" matches
        // "example.com", but "badexample.com" does not.
        val autoplay = VIDEO_AUTOPLAY_HOSTS.any { host == it || host.endsWith(".$it") }
        runCatching {
            // Writes only when the setting actually has to change.
            if (view != null && view.settings.mediaPlaybackRequiresUserGesture == autoplay) {
                view.settings.mediaPlaybackRequiresUserGesture = !autoplay
            }
        }
    }

    fun detectorOf(tabId: String): MediaDetector? = entries[tabId]?.detector

    fun probeMainVideoThen(tabId: String, then: () -> Unit) {
        // then() runs exactly once: with no view, in the script callback, or when
        // evaluateJavascript throws.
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

    fun probeMainVideo(tabId: String) {
        val wv = peek(tabId) ?: return
        runCatching {
            wv.evaluateJavascript(MAIN_VIDEO_PROBE_JS) { raw ->
                val json = decodeJsString(raw)
                if (json.isNotBlank()) vm.onMainVideoProbe(tabId, json)
            }
        }
    }

    private fun scheduleProbes(entry: Entry, url: String) {
        val v = entry.webView
        // Each URL is probed once. Bumping probeGen voids delayed probes still pending for the
        // previous URL.
        if (url == entry.probedUrl) return
        entry.probedUrl = url
        entry.probeGen++
        val gen = entry.probeGen
        for (delay in listOf(600L, 2200L, 5000L, 9000L)) {
            v.postDelayed({
                val still = entries[entry.tabId]
                // Stale probes are skipped if the tab's WebView was replaced or a newer generation
                // started.
                if (still?.webView == v && entry.probeGen == gen) {

                    if (vm.state.value.activeTabId != entry.tabId) return@postDelayed

                    val mv = vm.state.value.mainVideo
                    // The 600 ms probe always runs. Later ones stop once this page's main video
                    // already has sources.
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
                        // Only probes of 16 ms or more, about one 60 Hz frame, are reported.
                        if (ms >= 16L) Perf.report("probe main video", ms)
                    }
                }
            }, delay)
        }
    }

    private fun fullscreenZoomSink(wv: WebView, custom: View): FullscreenZoom.Sink {
        val gestures = WebVideoGestures
        // YouTube is detected once, when the sink is made, not on every zoom.
        val youTube = MediaPolicy.isYouTube(runCatching { wv.url }.getOrNull())
        return object : FullscreenZoom.Sink {
            override fun onZoom(scale: Float, panX: Float, panY: Float) {
                runCatching { gestures.applyZoom(wv, scale, panX, panY, youTube) }
            }
        }
    }

    private fun showSafeBlocked(view: WebView?, url: String) {
        runCatching {
            view?.stopLoading()
            view?.loadDataWithBaseURL("about:blank", SafeGuard.blockedHtml(url), "text/html", "utf-8", null)
        }
        runCatching { vm.softStatus("Blocked by Safe mode") }
    }

    private val stallProg = ConcurrentHashMap<String, Int>()
    private val stallArmed = ConcurrentHashMap<String, Int>()
    /**
     * Keyed by URL, not tab: add() returns false after the first retry, so each URL is reloaded at
     * most once.
     */
    private val stallRetried = HashSet<String>()

    // Reloads a page once when it stalls at low progress for 25 s, or when it
    // finishes loading with an empty body.
    private fun stallWatch(e: Entry, view: WebView?, p: Int) {
        if (view == null) return
        val tabId = e.tabId
        stallProg[tabId] = p
        val url = runCatching { view.url }.getOrNull() ?: ""
        // Only http pages are watched, and none while a challenge or captcha page is showing.
        if (!url.startsWith("http") ||
            vm.state.value.challengeActive ||
            WebViewRecoveryPolicy.isGoogleCaptchaOrSorryUrl(url)
        ) return
        val gen = e.probeGen
        // Armed once per probe generation, when progress sits between 1 and 15.
        if (p in 1..15 && stallArmed[tabId] != gen) {
            stallArmed[tabId] = gen
            main.postDelayed({
                runCatching {
                    if (e.probeGen != gen) return@postDelayed
                    // Missing progress counts as 100, so it never triggers a reload.
                    if ((stallProg[tabId] ?: 100) <= 15 &&
                        view.url == url && stallRetried.add(url)
                    ) {
                        view.reload()
                        vm.softStatus("Slow page — retrying once")
                    }
                }
            }, 25_000)
        }
        if (p == 100) {
            main.postDelayed({
                runCatching {
                    if (e.probeGen != gen || view.url != url ||
                        url in stallRetried) return@postDelayed
                    // Text length plus media and input elements. With no body the script returns
                    // 1, so no reload happens.
                    view.evaluateJavascript(
                        "(function(){var b=document.body;if(!b)return 1;return " +
                        "(b.innerText||'').trim().length+" +
                        "b.querySelectorAll('img,video,canvas,iframe,svg,input').length;})()"
                    ) { res ->
                        runCatching {
                            // An unparsable result defaults to 1, so only an explicit 0 reloads.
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
}
