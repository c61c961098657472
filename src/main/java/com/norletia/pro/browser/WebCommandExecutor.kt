package com.norletia.pro.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView

import com.norletia.pro.saved.SavedPages

import org.json.JSONArray

/**
 * Executes a [WebCommand] on a live WebView. Mouse commands carry their own
 * coordinates.
 */
object WebCommandExecutor {

    fun execute(vm: BrowserViewModel, mgr: TabWebViewManager,
                tabId: String, wv: WebView, c: WebCommand) {
        // Mouse commands are offered to routeUi first (in root-view coords);
        // if it consumes them, the page never sees them.
        when (c) {
            is WebCommand.MouseClick, is WebCommand.MouseDoubleClick,
            is WebCommand.MouseLongPress, is WebCommand.MouseScroll,
            is WebCommand.MouseDrag -> {
                val (wx, wy) = vm.mouseWindowPt(wv, mouseX(c), mouseY(c))
                val root = wv.rootView
                if (routeUi(root, c, wx, wy)) return
            }
            else -> {}
        }
        when (c) {
            is WebCommand.LoadUrl -> {
                // Stop any in-flight load first so a new navigation cancels the
                // previous request instead of racing it.
                try {
                    wv.stopLoading()
                    // A blank clear-load only stops; it starts no navigation.
                    if (c.url == "about:blank" || c.url.startsWith("about:blank")) return
                    // File access only for saved archive pages.
                    runCatching {
                        wv.settings.allowFileAccess = SavedPages.isSavedArchiveUrl(wv.context, c.url)
                    }
                    // Send Accept-Language and Upgrade-Insecure-Requests; fall back to a
                    // plain load if that fails.
                    try {
                        val extra = mapOf(
                            "Accept-Language" to vm.acceptLanguageHeader(),
                            "Upgrade-Insecure-Requests" to "1",
                        )
                        wv.loadUrl(c.url, extra)
                    } catch (_: Throwable) {
                        wv.loadUrl(c.url)
                    }
                } catch (_: Throwable) {
                    vm.onTabLoadError(tabId, c.url, "network", "Could not start loading")
                }
            }
            WebCommand.GoBack -> {
                // Ask NavPolicy how many steps back the target page is, using the
                // live history list.
                try {
                    val hl = wv.copyBackForwardList()
                    val urls = (0 until hl.size).map {
                        hl.getItemAtIndex(it)?.url.orEmpty()
                    }
                    val offset = NavPolicy.backSteps(urls, hl.currentIndex) { vm.isHop(tabId, it) }
                    if (offset > 0 && wv.canGoBackOrForward(-offset)) {
                        // Mark the back navigation before it starts.
                        try {
                            vm.webViews.beginBack(tabId, true)
                        } catch (_: Throwable) {}
                        wv.goBackOrForward(-offset)
                    } else vm.onNoRealPageBehind(tabId)
                } catch (_: Throwable) { vm.onCannotGoBack() }
            }
            WebCommand.GoForward -> {
                // Walk forward past blank (about:blank / data:) entries, at most 6 steps.
                try {
                    var hops = 0
                    while (wv.canGoForward() && hops < 6) {
                        // Peek the next entry's URL before stepping onto it.
                        val hl = wv.copyBackForwardList()
                        val nextUrl = if (hl.currentIndex + 1 < hl.size)
                            hl.getItemAtIndex(hl.currentIndex + 1)?.url.orEmpty() else ""
                        wv.goForward()
                        hops++
                        if (nextUrl.isNotBlank()
                            && !nextUrl.startsWith("about:blank")
                            && !nextUrl.startsWith("data:")) break
                        // else: blank entry, keep going.
                    }
                } catch (_: Throwable) {}
            }
            WebCommand.Reload -> runCatching { wv.reload() }
            WebCommand.Stop -> runCatching { wv.stopLoading() }
            is WebCommand.EvaluateJs -> runCatching {
                if (c.returnResult) {
                    wv.evaluateJavascript(c.script) { raw ->
                        val text = TabWebViewManager.decodeJsString(raw)
                        // Route by tag: extracted image text, or page text for TTS
                        // when no TTS text is pending yet.
                        if (c.tag == "") vm.onImageTextExtracted(text)
                        else if (text.isNotBlank() && (vm.state.value.pendingTtsText ?: "").isBlank()) vm.onPageTextForTts(text)
                    }
                } else {
                    wv.evaluateJavascript(c.script, null)
                }
            }
            is WebCommand.SetDesktopMode -> {
                // Switch the page identity (desktop when enabled or for a listed
                // desktop site) and reload.
                runCatching {
                    WebIdentity.apply(wv,
                        c.enabled || DesktopSites.isSite(wv.context, wv.url))
                    wv.reload()
                }
            }
            is WebCommand.FindInPage -> runCatching { wv.findAllAsync(c.query) }
            WebCommand.ClearFind -> runCatching { wv.clearMatches() }
            is WebCommand.SetTextZoom -> mgr.applyToAll {
                it.settings.textZoom = c.percent
            }
            is WebCommand.SetLoadImages -> mgr.applyToAll {
                it.settings.loadsImagesAutomatically = c.enabled
                it.settings.blockNetworkImage = !c.enabled
            }
            is WebCommand.SaveWebArchive -> {
                // saveWebArchive calls back with the saved path (or null on failure).
                try {
                    // Snapshot title, URL and favicon before the async save.
                    val title = wv.title.orEmpty()
                    val pageUrl = wv.url.orEmpty()
                    val favicon = wv.favicon
                    wv.saveWebArchive(c.path, false) { p ->
                        vm.onWebArchiveSaved(c.id, c.path, p, title, pageUrl, favicon)
                    }
                } catch (_: Throwable) { vm.onWebArchiveSaved(c.id, c.path, null, "", "", null) }
            }
            WebCommand.RequestPageSource -> {
                try {
                    wv.evaluateJavascript("(function(){return document.documentElement.outerHTML;})();") { raw ->
                        vm.onPageSourceResult(TabWebViewManager.decodeJsString(raw).ifBlank { "<empty>" })
                    }
                } catch (_: Throwable) { vm.onPageSourceResult("<unavailable>") }
            }
            WebCommand.RequestScreenshot -> {
                try {
                    val bmp = Bitmap.createBitmap(
                        wv.width.coerceAtLeast(1), wv.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888
                    )
                    wv.draw(Canvas(bmp))
                    vm.onScreenshotDone(saveBitmap(wv, bmp))
                } catch (_: Throwable) { vm.onScreenshotDone(false) }
            }
            // Collect up to 60 http(s) image URLs from the page, for the image list
            // or for saving.
            WebCommand.RequestImageList, WebCommand.RequestSaveImages -> {
                try {
                    val js = "(function(){\n" +
                        "  var urls=[],seen={};\n" +
                        "  document.querySelectorAll('img').forEach(function(img){\n" +
                        "    var s=img.currentSrc||img.src; if(s && s.indexOf('http')===0 && !seen[s]){seen[s]=1;urls.push(s);}\n" +
                        "  });\n" +
                        "  return JSON.stringify(urls.slice(0,60));\n" +
                        "})();"
                    wv.evaluateJavascript(js) { raw ->
                        val cleaned = TabWebViewManager.decodeJsString(raw)
                        val urls: List<String> = try {
                            val arr = JSONArray(cleaned)
                            (0 until arr.length()).map { arr.getString(it) }
                        } catch (_: Throwable) { emptyList() }
                        if (c == WebCommand.RequestSaveImages) vm.onSavedImages(urls)
                        else vm.onImageList(urls)
                    }
                } catch (_: Throwable) {
                    if (c == WebCommand.RequestSaveImages) vm.onSavedImages(emptyList())
                    else vm.onImageList(emptyList())
                }
            }

            // ── Mouse (virtual pointer) ───────────────────────────────
            // Each carries its own coordinates, mapped into WebView-local space.
            is WebCommand.MouseClick -> runCatching {
                val pt = vm.mouseToWebView(wv, c.x, c.y)
                dispatchVirtualMouseClick(wv, pt.x, pt.y, c.secondary)
            }
            is WebCommand.MouseScroll -> runCatching {
                val pt = vm.mouseToWebView(wv, c.x, c.y)
                dispatchVirtualMouseScroll(wv, pt.x, pt.y, c.deltaY, c.deltaX)
            }
            is WebCommand.MouseDrag -> runCatching {
                val pt = vm.mouseToWebView(wv, c.x, c.y)
                dispatchVirtualMouseDrag(wv, pt.x, pt.y, c.phase)
            }
            is WebCommand.MouseDoubleClick -> runCatching {
                val pt = vm.mouseToWebView(wv, c.x, c.y)
                dispatchVirtualMouseDoubleClick(wv, pt.x, pt.y)
            }
            is WebCommand.MouseLongPress -> runCatching {
                val pt = vm.mouseToWebView(wv, c.x, c.y)
                dispatchVirtualMouseLongPress(wv, pt.x, pt.y)
            }
            is WebCommand.MouseHover -> runCatching {
                val pt = vm.mouseToWebView(wv, c.x, c.y)
                dispatchVirtualMouseHover(wv, pt.x, pt.y)
            }
            else -> {}
        }
    }
}
