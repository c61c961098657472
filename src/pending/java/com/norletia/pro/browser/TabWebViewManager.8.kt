package com.norletia.pro.browser

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.URLUtil
import android.webkit.WebView
import com.norletia.pro.R
import com.norletia.pro.holo.HoloViewer
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.ui.components.PageRotate

class TabWebViewManager(
    private val app: Application,
    internal val vm: BrowserViewModel,
) {
    private fun installImageLongPress(entry: Entry) {
        entry.webView.setOnLongClickListener { v ->
            // While page rotation is on, a long-press only pokes it.
            if (PageRotate.on) { PageRotate.poke(); return@setOnLongClickListener true }
            // Any exception leaves the long-press unconsumed.
            runCatching {
                val w = v as WebView
                val hit = w.hitTestResult
                when (hit.type) {
                    WebView.HitTestResult.IMAGE_TYPE -> {
                        val src = hit.extra.orEmpty()
                        // The "http" prefix also admits https URLs.
                        if (src.startsWith("http") || src.startsWith("data:image")) {
                            vm.onImageLongPress(entry.tabId, src, w.url.orEmpty())
                            true
                        } else false
                    }
                    WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                        val href = hit.extra.orEmpty()
                        if (href.startsWith("http") || href.startsWith("data:") ||
                            href.startsWith("blob:")
                        ) {
                            vm.onLinkLongPress(href, w.url.orEmpty())
                            true
                        } else false
                    }
                    WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                        // Linked image: ask WebView for the image URL, falling back to the hit's extra.
                        val h = Handler(Looper.getMainLooper()) { msg ->
                            val murl = msg.data?.getString("url").orEmpty().ifBlank { hit.extra.orEmpty() }
                            if (murl.startsWith("http") || murl.startsWith("data:image")) {
                                vm.onImageLongPress(entry.tabId, murl, w.url.orEmpty())
                            }
                            true
                        }
                        // The image URL comes back later in the message's "url" data. The
                        // long-press is consumed now, before that arrives.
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
        val x = entry.lastDownX; val y = entry.lastDownY
        // A negative coordinate means no touch-down point is stored, so the long-press is left
        // unconsumed.
        if (x < 0f || y < 0f) return false
        // The script checks at most 12 elements under the point, topmost first. It tries a result
        // anchor's JSON "m" attribute (murl, then turl), then an IMG source, then a CSS background
        // URL, then a nested img. The nested img counts only when the element is narrower than 90%
        // of the viewport, so page-wide containers are passed over. Any script error yields an
        // empty string.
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
        // The result arrives later and JSON-encoded, so quotes are trimmed and escaped "&" and "/"
        // are restored. An empty result trims to nothing and fails the prefix check.
        v.evaluateJavascript(js) { raw ->
            val murl = ((raw ?: "").trim('"').replace("\\u0026", "&").replace("\\/", "/"))
            if (murl.startsWith("http") || murl.startsWith("data:image")) {
                runCatching { vm.onImageLongPress(entry.tabId, murl, v.url.orEmpty()) }
            }
        }
        // The long-press is consumed only on these hosts. Elsewhere the web view keeps its own
        // long-press handling, even when the script later reports an image.
        return isBing
    }

    /** Shows the alert for a blocked dangerous site; leaving it goes back in the tab. */
    private fun harmAlert(url: String, kind: HarmGuard.Kind) = HarmGuard.show(HarmGuard.Alert(
        title = "Dangerous site blocked",
        primary = "${HarmGuard.host(url)} is listed for ${kind.label}. " +
            "Norletia did not open it, so nothing from it reached your device.",
        url = url,
        kind = kind,
        onLeave = { runCatching { vm.goBack() } },
        onClose = { HarmGuard.closeBlocked(url, vm) },
    ))

    /** Runs every download of the tab through the harm check before it starts. */
    private fun installDownloadListener(entry: Entry) {
        val w = entry.webView
        runCatching {
            w.setDownloadListener { url, ua, cd, mime, len ->
                runCatching {
                    entry.detector.onDownloadHint(url, mime, cd)
                    // Referrer: the nearest earlier http page in this tab's history that is not the file itself.
                    val origin: String? = runCatching {
                        val bf = w.copyBackForwardList()
                        val cur = bf.currentIndex
                        // Only entries up to the current one are read, so forward history is
                        // skipped. When the list is empty, currentIndex is -1 and the range is
                        // empty. Example: history a.html, b.html, file.zip at index 2, downloading
                        // file.zip, gives b.html.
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
                    val refUrl: String? = origin ?: carrierRef

                    val safeName = URLUtil.guessFileName(url, cd, mime)

                    // Time since the last real user input, in this tab or the browser UI.
                    val sinceInputMs = minOf(msSinceTouch(entry), vm.msSinceUiNav())
                    val judged = HarmGuard.judgeDownload(url.orEmpty(), safeName, origin ?: carrierRef, sinceInputMs)

                    when (judged) {
                        is HarmGuard.DlVerdict.Ok -> {
                            // Start the download; the owner page falls back to the tab's current URL.
                            vm.onDownloadNavigation(entry.tabId, origin)
                            val owner = refUrl ?: runCatching { w.url }.getOrNull()
                            val disp = vm.dispositionFor(entry.tabId, url.orEmpty(), cd)
                            vm.onPageDownloadRequest(url.orEmpty(), ua, disp, mime, len, owner)
                        }
                        else -> {
                            // Show the alert; the download starts only if the user goes on from it.
                            vm.onDownloadNavigation(entry.tabId, origin)
                            val owner = refUrl
                                ?: if (carrierRef == null) runCatching { w.url }.getOrNull() else null
                            val disp = vm.dispositionFor(entry.tabId, url.orEmpty(), cd)
                            // The request values are captured now and used only if the user goes
                            // on. When downloadAlert returns null, no alert is shown.
                            HarmGuard.downloadAlert(judged, safeName, url.orEmpty()) {
                                vm.onPageDownloadRequest(url.orEmpty(), ua, disp, mime, len, owner)
                            }?.let { HarmGuard.show(it) }
                        }
                    }
                }.onFailure {
                    // Any failure while judging or starting ends in this toast.
                    vm.toast("Download could not start")
                }
            }
        }
    }

    private fun installGestures(entry: Entry) {
        val w = entry.webView
        runCatching {
            val det = GestureDetector(app, object : GestureDetector.SimpleOnGestureListener() {
                // Single tap: reel chrome, nav reveal or leaving fullscreen; double tap: fullscreen toggle.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    runCatching {
                        val s = vm.state.value
                        // Block-area mode: taps are not for fullscreen handling.
                        if (s.blockAreaMode) return@runCatching false
                        // HoloViewer already handled this tap.
                        if (HoloViewer.ownsRecentTap()) return@runCatching false
                        // On a reel page in the active tab, the tap goes to the reel chrome.
                        if (!s.showHome && !s.showNorletiaResults && s.activeTabId == entry.tabId &&
                            AppChrome.reelFor(entry.tabId, vm.tabUrl(entry.tabId))) {
                            // These labelled returns leave only the runCatching block, and the
                            // method then returns false.
                            AppChrome.reelTap(); return@runCatching false
                        }
                        // Auto Full-Screen: a tap reveals the hidden nav instead.
                        if (!s.showHome && !s.showNorletiaResults && !s.virtualMouse &&
                            AppChrome.tapReveals(AppChrome.autoFullOn, s.fullScreen, InputGuard.typing())) {
                            AppChrome.reveal(); return@runCatching false
                        }
                        // In fullscreen over a page, with the virtual mouse off, a tap leaves fullscreen.
                        if (s.fullScreen && !s.showHome && !s.showNorletiaResults && !s.virtualMouse) {
                            vm.toggleFullScreen()
                            // Record when a tap left fullscreen.
                            HoloViewer.tapExitedFullscreenAt =
                                SystemClock.uptimeMillis()
                            // runCatching is inline, so this returns true from
                            // onSingleTapConfirmed itself.
                            return true
                        }
                    }
                    return false
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    runCatching {
                        val s = vm.state.value
                        // Not over home/results, with the virtual mouse, in block-area mode or on a reel.
                        if (!s.showHome && !s.showNorletiaResults && !s.virtualMouse &&
                            !s.blockAreaMode && !AppChrome.reelFor(entry.tabId, vm.tabUrl(entry.tabId))) vm.toggleFullScreen()
                    }
                    // A double tap is never reported as consumed.
                    return false
                }
            })
            w.setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    try {
                        // Touch-down point in CSS pixels, read by pageImageAt.
                        val density = w.resources.displayMetrics.density
                        // Dividing by density turns view pixels into CSS pixels. Example: 550 px
                        // at density 2.75 gives 200.
                        entry.lastDownX = ev.x / density; entry.lastDownY = ev.y / density
                    } catch (_: Throwable) {}
                }
                // Both the down and the up stamp the touch time.
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Stamp the tab's last real touch and report the user's intent to the audio focus hub.
                    entry.lastTouchAt = SystemClock.uptimeMillis()
                    AudioFocusHub.userIntent("tab:${entry.tabId}")
                }
                try {
                    // Every event goes to the detector, because tap and double-tap recognition
                    // needs the whole sequence.
                    det.onTouchEvent(ev)
                } catch (_: Throwable) {}
                // Never consume the touch; the web view still handles it.
                false
            }
        }
    }

    /** Starts the backdrop probe on this web view, cancelling one still pending. */
    private fun startBackdropProbe(v: WebView) {
        // Any earlier probe still queued on this view is cancelled, so only one sample runs.
        v.getTag(R.id.tag_backdrop_probe)?.let { (it as? Runnable)?.let(v::removeCallbacks) }
        val r = object : Runnable {
            override fun run() {
                BackdropProbe.sample(v)
            }
        }
        // The tag keeps the pending runnable so the next call can remove it.
        v.setTag(R.id.tag_backdrop_probe, r)
        v.post(r)
    }
}
