/*
 * Exposes callbacks that page JavaScript in one tab can call, each tagged @JavascriptInterface and
 * tied to the tab by tabId. WebView runs these calls on a background thread, not the main thread.
 * Most handlers first check input length and, where needed, whether the user touched the tab
 * recently. They then post any UI or view-model work to the main looper through main, or forward
 * it straight from the calling thread. Nearly every downstream call is wrapped in runCatching or
 * try, so an error yields a default return value instead of reaching the page. Shared state lives
 * in singletons such as AppChrome, HarmGuard, PbarSession and VideoFab; the bridge itself keeps
 * only the last print time.
 */
package com.norletia.pro.browser

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.norletia.pro.PlayPolicy
import com.norletia.pro.holo.HoloLog
import com.norletia.pro.holo.HoloViewer
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.media.MediaDetector
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.media.PipDiag
import com.norletia.pro.media.WebVideoGestures
import com.norletia.pro.music.MusicQueue
import com.norletia.pro.music.WebMusicPro
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.shield.FilterBundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves one tab. When touchedRecently is omitted, gesture() always returns false, so
 * every gesture-gated call below is refused for that tab.
 */
class NorletiaJsBridge(
    internal val vm: BrowserViewModel,
    private val detector: MediaDetector,
    private val tabId: String,
    // Optional receiver for tap reports from the page (see onTap).
    private val tapSink: ((String) -> Unit)? = null,
    // Whether the user touched this tab recently; gates gesture-only calls.
    private val touchedRecently: (() -> Boolean)? = null
) {
    /**
     * Posted blocks run later and in order on the UI thread, so checks made inside them, such as
     * which tab is active, see the state at run time rather than at call time.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Uptime in milliseconds of the last print that BridgeGate accepted, or 0 before any. It is
     * volatile because print() runs on the bridge thread.
     */
    @Volatile private var lastPrintAt = 0L

    /**
     * Returns false both when no callback was given and when the callback throws, so a broken
     * callback denies gestures rather than granting them.
     */
    private fun gesture() = runCatching { touchedRecently?.invoke() ?: false }.getOrDefault(false)

    @JavascriptInterface
    fun share(json: String?) {
        // Blank text, more than 20,000 characters or no recent touch drops the call silently, with
        // no reply to the page.
        if (json.isNullOrBlank() || json.length > 20_000 || !gesture()) return
        main.post { runCatching { vm.sharePageData(json) } }
    }

    @JavascriptInterface
    fun copyText(text: String?) {
        // Only null is rejected, so an empty string still reaches copyPageText if the user touched
        // the tab.
        if (text == null || text.length > 100_000 || !gesture()) return
        main.post { runCatching { vm.copyPageText(text) } }
    }

    // Per-tab reel mode (0 = off), kept in AppChrome.
    @JavascriptInterface
    fun reelState(on: Int, href: String?) {
        // Out-of-range modes are clamped: 5 becomes 2 and -1 becomes 0. Mode 0 removes the entry,
        // so the map holds only tabs with reel mode on.
        val mode = on.coerceIn(0, 2)
        main.post {
            runCatching {
                if (mode == 0) AppChrome.reelByTab.remove(tabId)
                else AppChrome.reelByTab[tabId] = mode
            }
        }
    }

    // Tapped element handed to the Holo viewer. Refused without a recent
    // touch on this tab or when the viewer does not claim the tap.
    @JavascriptInterface
    fun holoTap(json: String?): Boolean {
        // Order matters: size, then the touch gate, then claimTap. True goes back to the page as
        // soon as the tap is claimed, before the posted open has run or could fail.
        if (json.isNullOrBlank() || json.length > 40_000) return false
        if (!gesture()) {
            HoloLog.log("tap refused (no recent touch on this tab)")
            return false
        }
        if (!HoloViewer.claimTap(vm, tabId, json)) return false
        main.post {
            try {
                // A tab with no WebView gives a null context to activityOf.
                val activity = HoloViewer.activityOf(vm.webViews.peek(tabId)?.context)
                HoloViewer.openFromTap(activity, vm, tabId, json)
            } catch (e: Throwable) {
                // On a failed open the opening flag is cleared here, because openFromTap did not
                // finish.
                HoloViewer.opening = false
                HoloLog.log("open error " + e.javaClass.simpleName)
            }
        }
        return true
    }

    // Open a tapped image in the file viewer; only http(s) and data:image
    // sources are accepted.
    @JavascriptInterface
    fun imageTap(json: String?) {
        if (json.isNullOrBlank() || json.length > 40_000) return
        // Malformed JSON or a missing src yields "", which fails the prefix test below, so nothing
        // opens.
        val src = runCatching { org.json.JSONObject(json).optString("src") }.getOrDefault("")
        if (!src.startsWith("http://") && !src.startsWith("https://") &&
            !src.startsWith("data:image/")) return
        main.post {
            runCatching {
                // return@post leaves only the posted lambda when the tab has no WebView.
                val ctx = vm.webViews.peek(tabId)?.context ?: return@post
                val name = src.substringAfterLast('/').substringBefore('?')
                    .take(60).ifBlank { "Image" }
                com.norletia.pro.downloads.FileViewerActivity.start(ctx, src, name, "image/*")
            }
        }
    }

    // Reason from the page for a rejected Holo tap, reduced to plain characters.
    @JavascriptInterface
    fun holoLog(why: String?) {
        if (why == null) return
        // Trimming happens before filtering, so the result is at most 60 characters. For example,
        // "bad<tag>: x!" becomes "badtag: x".
        val reason = why.take(60).filter { it.isLetterOrDigit() || it in " :-_()" }
        // If the tab URL lookup throws, the log records "?" as the location.
        val where = runCatching { PipDiag.safe(vm.tabUrl(tabId)) }.getOrDefault("?")
        HoloLog.reject(reason, where)
    }

    // Whether app-like mode is on.
    @JavascriptInterface
    fun appLikeOn(): Boolean = AppChrome.appLikeOn

    // Bottom-bar jiggle, only for the tab on screen.
    @JavascriptInterface
    fun barJiggle() {
        main.post {
            runCatching {
                // This is checked when the post runs, so a call from a tab that moved to the
                // background in the meantime does nothing.
                if (vm.state.value.activeTabId == tabId) {
                    AppChrome.jiggle()
                }
            }
        }
    }

    // Report the page's theme color cues to AppChrome; null means the page
    // has no such cue. Written on the main thread.
    @JavascriptInterface
    fun appTheme(meta: String?, manifest: String?, top: String?, hasManifest: Int) {
        // Each cue is cut to 64 characters on the calling thread. Only hasManifest == 1 counts as
        // true; any other number is false.
        val m = meta?.take(64)
        val mf = manifest?.take(64)
        val t = top?.take(64)
        main.post {
            runCatching { AppChrome.reportTheme(tabId, m, mf, t, hasManifest == 1) }
        }
    }

    // Per-tab AI site flag, kept in AppChrome.
    @JavascriptInterface
    fun siteAi(on: Int) {
        main.post {
            runCatching {
                // Only 1 sets the flag; 0 or any other value clears it.
                if (on == 1) AppChrome.siteAiByTab[tabId] = true
                else AppChrome.siteAiByTab.remove(tabId)
            }
        }
    }

    // In-page scroll direction → nav hide/show, only for the tab on screen.
    @JavascriptInterface
    fun appScroll(dir: Int) {
        main.post {
            runCatching {
                if (vm.state.value.activeTabId == tabId) {
                    // The direction is clamped to -1, 0 or 1, so 7 is passed on as 1.
                    AppChrome.onScroll(dir.coerceIn(-1, 1))
                }
            }
        }
    }

    @JavascriptInterface
    fun onTap(json: String?) {
        // Not posted: the sink is called on the bridge thread, and any exception it throws is
        // swallowed.
        if (json.isNullOrBlank() || json.length > 8000) return
        runCatching { tapSink?.invoke(json) }
    }

    /**
     * A null URL is checked as "", and an error counts as not restricted.
     */
    @JavascriptInterface
    fun dlRestricted(url: String?): Boolean =
        runCatching { MediaPolicy.isDownloadRestricted((url ?: "").take(4000)) }.getOrDefault(false)

    // Inline video gestures; YouTube and reel pages end any running one instead.
    @JavascriptInterface
    fun webGesture(kind: String?, dy: Float, h: Float, phase: Int) {
        // Both policy checks run inside the posted block. Each has its own try, so if one throws,
        // the next check still runs. A match on either ends any running gesture and does not
        // forward the new event.
        if (kind == null || !gesture()) return
        main.post {
            try {
                if (MediaPolicy.isYouTube(vm.tabUrl(tabId))) {
                    WebVideoGestures.controller?.end()
                    return@post
                }
            } catch (_: Throwable) {}
            try {
                if (AppChrome.reelFor(tabId, vm.tabUrl(tabId))) {
                    WebVideoGestures.controller?.end()
                    return@post
                }
            } catch (_: Throwable) {}
            runCatching { WebVideoGestures.inline(kind, dy, h, phase) }
        }
    }

    @JavascriptInterface
    fun scamCheck(url: String?, title: String?, text: String?) {
        val u = (url ?: "").take(2000)
        // Checks run in order: http(s) prefix, guard enabled, URL not allow-listed. The score is
        // computed on the calling thread, and only the alert is posted.
        if (!u.startsWith("http") || !HarmGuard.enabled) return
        if (HarmGuard.isAllowed(u)) return
        val score = runCatching {
            HarmGuard.scamScore(u, (title ?: "").take(300), (text ?: "").take(6000))
        }.getOrDefault(0)
        // A score of 2 does nothing. A score of 3 or more raises an alert that quotes the number,
        // for example "(3 warning signs)".
        if (score < 3) return
        main.post {
            runCatching {
                // The alert is skipped only when both the tab has left u and the tab is not
                // active. An active tab still shows it after navigating away, and a background tab
                // still on u shows it too.
                if (vm.tabUrl(tabId) != u && vm.state.value.activeTabId != tabId) return@runCatching
                val g = HarmGuard
                // An alert already showing for the same URL is not shown again.
                if (g.alert.value?.url == u) return@runCatching
                // Back calls goBack on the view model, and proceed passes u to allowForSession.
                g.show(HarmGuard.Alert(
                    "Scam page stopped",
                    "This page shows a fake virus / security alert or prize scam (" + score +
                        " warning signs). Don't call numbers, install apps or enter details it asks for.",
                    u, HarmGuard.Kind.SCAM_PAGE,
                    onBack = { runCatching { vm.goBack() } },
                    onProceed = { g.allowForSession(u) }))
            }
        }
    }

    @JavascriptInterface
    fun threatCheck(url: String?, signals: String?) {
        val u = (url ?: "").take(2000)
        if (!u.startsWith("http") || !HarmGuard.enabled) return
        val g = HarmGuard
        if (g.isAllowed(u)) return
        // An empty description, or an error while building it, stops here with no flag and no
        // alert.
        val text = runCatching { g.describeThreats((signals ?: "").take(4000)) }.getOrDefault("")
        if (text.isEmpty()) return
        // The flag is recorded on the calling thread before the post, so it is stored even when
        // the tab is not active and no alert appears.
        g.flag(u, text)
        main.post {
            runCatching {
                // Unlike scamCheck, only the active tab shows this alert.
                if (vm.state.value.activeTabId != tabId) return@runCatching
                if (g.alert.value?.url == u) return@runCatching
                g.show(HarmGuard.Alert(
                    "\u26a0\ufe0f AviAns Site Guard",
                    "Threats detected on this site (the page is open behind this message):\n\n" + text +
                        "\n\nContinue only if you trust it. Downloads from this site will ask again.",
                    u, HarmGuard.Kind.MALWARE,
                    onBack = { runCatching { vm.goBack() } },
                    onProceed = { g.allowForSession(u) }))
            }
        }
    }

    // Whether the Shield is active for the given URL (the tab's URL when blank).
    @JavascriptInterface
    fun shieldOn(url: String?): Boolean = runCatching {
        val u = url ?: ""
        // If the call throws, the result is true, so Shield is treated as active.
        vm.shieldActiveFor(if (u.isBlank()) vm.tabUrl(tabId) else u)
    }.getOrDefault(true)

    @JavascriptInterface
    fun scriptlets(host: String?): String {
        // shieldOn(null) tests the tab's URL, not the host argument. "[]" is an empty JSON array,
        // returned when Shield is off or on error.
        if (!shieldOn(null)) return "[]"
        return runCatching{
            com.norletia.pro.shield.FilterBundle.scriptletsJson((host ?: "").take(253))
        }.getOrDefault("[]")
    }

    @JavascriptInterface
    fun cosmetic(host: String?): String {
        // Returns an empty stylesheet when Shield is off or on error.
        if (!shieldOn(null)) return ""
        return runCatching {
            FilterBundle.cosmeticCss((host ?: "").take(253))
        }.getOrDefault("")
    }

    // Generic cosmetic CSS for the space-separated class/id tokens the page reports.
    @JavascriptInterface
    fun genericCss(host: String?, tokens: String?): String {
        if (!shieldOn(null)) return ""
        return runCatching {
            // Tokens are split on single spaces and kept when 2 to 80 characters long. For
            // example, "a ad-box  sidebar" gives ad-box and sidebar, and drops "a" and the empty
            // token. The host is cut to 253 characters, the maximum length of a DNS name.
            val list = (tokens ?: "").take(200_000).split(' ').filter { it.length in 2..80 }
            FilterBundle.genericCss((host ?: "").take(253), list)
        }.getOrDefault("")
    }

    @JavascriptInterface
    fun isAdUrl(url: String?): Boolean =
        runCatching { NavPolicy.isAdHost((url ?: "").take(4000)) }.getOrDefault(false)

    @JavascriptInterface
    fun onDownloadAttr(href: String?, name: String?) {
        if (href.isNullOrBlank()) return
        // Not posted: runs on the bridge thread. A null name is passed as "".
        runCatching { vm.noteDownloadAttr(tabId, href, name ?: "") }
    }

    @JavascriptInterface
    fun onFormPost(json: String?) {
        if (json.isNullOrBlank() || json.length > 200_000) return
        // Runs on the bridge thread for bodies of up to 200,000 characters.
        runCatching { vm.noteFormPost(tabId, json) }
    }

    @JavascriptInterface
    fun print() {
        val now = android.os.SystemClock.uptimeMillis()
        // BridgeGate decides from the gesture flag, the previous time and now. lastPrintAt
        // advances only when a print is accepted.
        if (!BridgeGate.print(gesture(), lastPrintAt, now)) return
        lastPrintAt = now
        main.post { runCatching { vm.printTab(tabId) } }
    }

    @JavascriptInterface
    fun mediaWillPlay(): Boolean {
        // Always returns true, even if willPlay throws. The key "tab:<id>" matches the one
        // requestPip passes to userIntent.
        runCatching { AudioFocusHub.willPlay(vm.getApplication(), "tab:$tabId") }
        return true
    }

    @JavascriptInterface
    fun mproLinked(): Boolean {
        // rearm runs only when the tab is linked. A failure counts as not linked.
        val linked = runCatching { WebMusicPro.mutesPage(tabId) }.getOrDefault(false)
        if (linked) runCatching { WebMusicPro.rearm(tabId) }
        return linked
    }

    @JavascriptInterface
    fun onMediaState(json: String?) {
        // Parsing and most forwarding happen on the bridge thread; only the WebMusic Pro step is
        // posted. Missing keys read as false, "" or 0.
        if (json.isNullOrBlank()) return
        runCatching {
            val o = JSONObject(json)
            // If the tab is not found, the URL is "" and it is not treated as YouTube. On YouTube,
            // BackgroundMedia always receives playing = false.
            val tm = vm.state.value.tabs.find { it.id == tabId }
            val youTube = PlayPolicy.isYouTube(tm?.url ?: "")
            BackgroundMedia.onWebState(vm.getApplication(), tabId,
                o.optBoolean("playing") && !youTube,
                o.optString("title"), o.optString("artist"), o.optBoolean("next"),
                o.optBoolean("video"), o.optInt("w"), o.optInt("h"))
            // Remember what played; normal tabs only.
            if (o.optBoolean("playing")) runCatching {
                // Incognito tabs, and tabs no longer in the list, are not recorded.
                vm.state.value.tabs.find { it.id == tabId }?.takeIf { !it.isIncognito }?.let {
                    MusicQueue.onTrack(o.optString("title"), o.optString("artist"), it.url)
                }
            }
            // Playing media on an http(s) page → report it to the video FAB.
            if (o.optBoolean("playing")) runCatching {
                val u = vm.state.value.tabs.find { it.id == tabId }?.url ?: ""
                // The "http" prefix also matches https URLs.
                if (u.startsWith("http"))
                    com.norletia.pro.media.VideoFab.reportNative(tabId, u,
                        "${o.optString("title")}|${o.optString("artist")}")
            }
            // Called on every report, playing or not, so pauses reach AudioFocusHub too.
            runCatching {
                com.norletia.pro.media.AudioFocusHub.onPagePlaying(
                    vm.getApplication(), o.optBoolean("playing"), tabId)
            }
            // Playing video → let WebMusic Pro know (main thread).
            if (o.optBoolean("playing") && o.optBoolean("video")) {
                main.post { runCatching {
                    val t = vm.state.value.tabs.find { it.id == tabId }
                    WebMusicPro.onPagePlaying(
                        vm.getApplication(), tabId, t?.url, true)
                } }
            }
        }
    }

    @JavascriptInterface
    fun onMediaDownload(json: String?) {
        if (json.isNullOrBlank() || json.length > 50_000) return
        // The size limit is checked before the gesture gate.
        if (!gesture()) return
        main.post { runCatching { vm.onMediaDownloadTap(tabId, json) } }
    }

    @JavascriptInterface
    fun pbarClose() {
        // Closing needs a recent touch, while pbarClosed reads the flag with no gate.
        if (gesture()) PbarSession.closed = true
    }

    @JavascriptInterface
    fun pbarClosed(): Boolean = PbarSession.closed

    @JavascriptInterface
    fun onVideoSignal(json: String?) {
        // Reports of up to 4,000 characters are forwarded on the bridge thread.
        if (json.isNullOrBlank() || json.length > 4000) return
        runCatching { com.norletia.pro.media.VideoFab.report(tabId, json) }
    }

    // Frame probe from the page's video, forwarded to PipPolicy.
    @JavascriptInterface
    fun onPipFrameProbe(raw: String?) {
        // The raw text is passed unchecked, including null, along with the current uptime.
        runCatching {
            com.norletia.pro.media.PipPolicy.onFrameProbe(
                tabId, raw, android.os.SystemClock.uptimeMillis())
        }
    }

    @JavascriptInterface
    fun requestPip(json: String?): Boolean {
        // Returns false when the touch gate, the PiP system feature or the active-tab check fails.
        // True means only that the float request was posted.
        if (!gesture()) return false // user-gesture gated
        val ok = runCatching {
            vm.getApplication<android.app.Application>().packageManager
                .hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)
        }.getOrDefault(false)
        if (!ok || vm.state.value.activeTabId != tabId) return false
        main.post {
            runCatching {
                // User-initiated play-then-PiP intent.
                com.norletia.pro.media.AudioFocusHub.userIntent("tab:$tabId")
                com.norletia.pro.media.VideoFab.requestFloat()
            }
        }
        return true
    }

    // The page left PiP: unfloat the video.
    @JavascriptInterface
    fun exitPip() {
        // No gesture gate: the page can always ask to unfloat.
        main.post { runCatching { com.norletia.pro.media.VideoFab.requestUnfloat() } }
    }

    @JavascriptInterface
    fun openInPlayer(json: String?) {
        // An http(s) src opens the native player, with the page URL as referer and a blank poster
        // passed as null. Any other src, including a missing one, goes to onMediaDownloadTap with
        // the full JSON.
        if (json.isNullOrBlank() || json.length > 50_000 || !gesture()) return
        main.post { runCatching {
            val o = JSONObject(json)
            val src = o.optString("src")
            if (src.startsWith("http")) {
                // Direct media URL → open it in the native player.
                MediaPlayerActivity.start(
                    vm.getApplication(), src, o.optString("title"),
                    referer = o.optString("page"),
                    poster = o.optString("poster").ifBlank { null })
            } else {
                // Anything else goes through the normal download tap.
                vm.onMediaDownloadTap(tabId, json)
            }
        } }
    }

    @JavascriptInterface
    fun blobChunk(token: String?, seq: Int, b64: String?, last: Boolean, mime: String?) {
        // Chunks go straight to the view model on the bridge thread. A null payload is passed as
        // "", and ordering by seq is left to onBlobChunk.
        if (token.isNullOrBlank()) return
        runCatching { vm.onBlobChunk(token, seq, b64 ?: "", last, mime) }
    }

    @JavascriptInterface
    fun blobError(token: String?, msg: String?) {
        if (token.isNullOrBlank()) return
        runCatching { vm.onBlobError(token, msg) }
    }

    // Page text for read-aloud, only when the view model asked for it.
    @JavascriptInterface
    fun onPageText(text: String?) {
        // Text is cut to 20,000 characters before asking the view model. If bridgeTakePageText
        // refuses, the text is dropped. Otherwise it is delivered only if the tab is still active
        // when the post runs.
        if (text == null) return
        val t = text.take(20_000)
        if (!vm.bridgeTakePageText()) return
        main.post {
            try {
                if (vm.state.value.activeTabId == tabId) vm.onPageTextForTts(t)
            } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun onTranslateResult(json: String?) {
        // A single result is capped at 4,000 characters, is posted, and is used only for the
        // active tab.
        if (json.isNullOrBlank() || json.length > 4000 || !vm.bridgeMayTranslate(tabId)) return
        main.post {
            try {
                if (vm.state.value.activeTabId == tabId) vm.onTranslateResult(json)
            } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun translateBatch(json: String?) {
        // A batch may be up to 500,000 characters and is forwarded on the bridge thread without an
        // active-tab check.
        if (json.isNullOrBlank() || json.length > 500_000 || !vm.bridgeMayTranslate(tabId)) return
        runCatching { vm.onTranslateBatch(tabId, json) }
    }

    @JavascriptInterface
    fun ocrImages(json: String?) {
        // OCR requests need bridgeMayOcr and are handled on the main thread.
        if (json.isNullOrBlank() || json.length > 200_000 || !vm.bridgeMayOcr()) return
        main.post { runCatching { vm.onOcrImages(tabId, json) } }
    }

    @JavascriptInterface
    fun onMediaJson(json: String?) {
        // The whole array is parsed on the main thread. Malformed JSON drops the batch silently,
        // and entries that are not objects or lack an http(s) URL are skipped.
        if (json.isNullOrBlank()) return
        main.post {
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val url = o.optString("url")
                    if (!url.startsWith("http")) continue
                    detector.considerUrl(url,
                        o.optString("type").takeIf { it.isNotBlank() },
                        "dom-bridge", o.optString("title"))
                }
            } catch (_: Exception) {}
        }
    }

    // True unless ad blocking is off or the host / page is allow-listed;
    // true on error.
    @JavascriptInterface
    fun ytShield(url: String?): Boolean {
        return try {
            val st = vm.state.value
            val u = url ?: ""
            val host = runCatching { java.net.URI(u).host }.getOrNull()
                ?.lowercase() ?: ""
            val hostAllowed = host in st.adAllowHosts
            val pageAllowed = u.substringBefore('#').substringBefore('?') in st.adAllowPages
            st.adBlock && !hostAllowed && !pageAllowed
        } catch (_: Throwable) { true }
    }

    // The page blocked a popup: count it for this tab.
    @JavascriptInterface
    fun popupBlocked() {
        // Counted for this tab on the bridge thread.
        runCatching { com.norletia.pro.shield.Shield.onPopupBlocked(tabId) }
    }

    // "Block area" element picker selection.
    @JavascriptInterface
    fun onBlockSelector(selector: String?) {
        // Null becomes "" after trimming. Empty selectors and selectors longer than 1,000
        // characters are ignored.
        val sel = selector?.trim().orEmpty()
        if (sel.isEmpty() || sel.length > 1000) return
        if (!vm.bridgeMayBlockArea(tabId)) return
        main.post {
            try {
                vm.onBlockAreaSelector(tabId, sel)
            } catch (_: Exception) {}
        }
    }

}
