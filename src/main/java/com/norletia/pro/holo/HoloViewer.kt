/*
 * Holds the single open request for the image viewer overlay and the two ways of filling it: a
 * page tap or the image menu. A tap runs claimTap first, a synchronous refusal check that arms
 * opening and stamps claimAt, and then openFromTap, which maps the rect reported by the page into
 * window coordinates. The menu path waits 320 ms and then asks the page for the image rect by
 * script. Both paths end in open, which may snapshot the on-screen image with PixelCopy before
 * setting request. Setting request flips active, and clearing it also clears opening. Bitmap
 * decode, box blur and context helpers sit alongside.
 */
package com.norletia.pro.holo

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.PixelCopy
import android.view.TextureView
import android.webkit.WebSettings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.ImageActions
import com.norletia.pro.browser.ImageMenuTarget
import com.norletia.pro.browser.setFullScreen
import com.norletia.pro.browser.webViews
import com.norletia.pro.holo.HoloMath.R
import com.norletia.pro.media.PipDiag
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Image viewer overlay: its open request state and the tap and menu entry points.
 */
object HoloViewer {

    /** A request to show the viewer for one image. */
    class Request(val tabId: String, val src: String, val pageUrl: String,
                  val fromWindow: HoloMath.R?, val snapshot: Bitmap?,
                  val nw: Int, val nh: Int, val via: String)

    /**
     * Backed by Compose state, so UI reading request recomposes when it changes. The setter keeps
     * active in step and clears opening whenever the request is removed.
     */
    private val requestState: MutableState<Request?> = mutableStateOf(null)
    var request: Request?
        get() = requestState.value
        set(v) { requestState.value = v; active = v != null; if (v == null) opening = false }

    /** Compose-free read of whether a request is currently set. */
    @Volatile var active: Boolean = false
        private set
    /**
     * True between "we claimed a tap and must show the overlay" and "the overlay is up
     * (or failed)". Cleared by open()'s terminal branches.
     */
    @Volatile var opening: Boolean = false
    /**
     * Uptime when a bridge claim (tap/menu) started, NOT when the overlay visibly
     * opened.
     */
    @Volatile var claimAt: Long = 0L
    // Uptime when the tap exited fullscreen, or 0.
    @Volatile var tapExitedFullscreenAt: Long = 0L

    /** The page is blurred by BLUR_PX and dimmed with a black veil at DIM opacity. */
    const val BLUR_PX = 14f
    const val DIM = 0.2f

    // A tap counts as owned by the viewer while the overlay is up, or for 900 ms
    // after a claim.
    fun ownsRecentTap(now: Long = android.os.SystemClock.uptimeMillis()): Boolean {
        if (active) return true
        val t = claimAt
        // Example: with a claim at 10,000 and now at 10,650, the gap of 650 is in range and the
        // tap is owned; at 10,950 it is not. A now earlier than claimAt gives a negative gap and
        // is not owned, and claimAt 0 means no claim.
        return t > 0L && now - t in 0L..900L
    }

    /** Pure claim decision. Returns null to ARM the tap, else the refusal reason. */
    fun refuseReason(active: Boolean, opening: Boolean, openingFor: Long,
                     inPip: Boolean, showHome: Boolean, showResults: Boolean,
                     tabActive: Boolean, src: String): String? = when {
        // Checks run in this order and the first match wins. An open viewer reports "viewer
        // already open" even while in a floating window.
        active -> "viewer already open"
        // Only refuse a re-tap shortly after an open; a later image tap is allowed even
        // if `opening` was never reset.
        opening && openingFor < 3000L -> "viewer opening"
        inPip -> "floating window"
        showHome -> "home screen"
        showResults -> "search results"
        !tabActive -> "background tab"
        // Only a src starting with http (which also covers https) or data:image is accepted. An
        // empty src, as from unreadable JSON, is refused here.
        !(src.startsWith("http") || src.startsWith("data:image")) -> "unsupported src"
        else -> null
    }

    // The last bridge event's disposition, for diagnostics.
    @Volatile var last: String = ""

    /** True when the viewer can't open right now. */
    fun busy(vm: BrowserViewModel): Boolean {
        // Unlike refuseReason, this ignores opening, search results and the active-tab check; only
        // the menu path uses it.
        val st = vm.state.value
        return request != null || st.inPip || st.showHome
    }

    fun claimTap(vm: BrowserViewModel, tabId: String, json: String): Boolean {
        // Malformed JSON yields an empty src, which refuseReason then turns down as unsupported.
        val src = runCatching {
            org.json.JSONObject(json).optString("src")
        }.getOrDefault("")
        val st = vm.state.value
        val now = android.os.SystemClock.uptimeMillis()
        val refused = refuseReason(
            active = active, opening = opening, openingFor = now - claimAt,
            inPip = st.inPip, showHome = st.showHome, showResults = st.showNorletiaResults,
            tabActive = st.activeTabId == tabId, src = src)
        // A refusal changes neither opening nor claimAt, so the window of an earlier claim is left
        // as it was.
        if (refused != null) { last = "refused: $refused"; HoloLog.log("tap refused ($refused)"); return false }
        opening = true               // arm the pre-overlay opening window
        claimAt = now
        return true
    }

    fun openFromTap(activity: Activity?, vm: BrowserViewModel, tabId: String, json: String) {
        // Each early return clears opening, because this call is what the armed claim was waiting
        // on.
        if (activity == null) { opening = false; HoloLog.log("open failed: no activity"); return }
        if (request != null) { opening = false; return }   // an open happened in the gap
        val o = try { org.json.JSONObject(json) } catch (_: Throwable) { opening = false; return }
        val src = o.optString("src")
        val tab = vm.webViews.peek(tabId)
        if (tab == null) { opening = false; HoloLog.log("open failed: tab has no WebView"); return }
        // If this tap exited fullscreen less than a second ago and fullscreen is still
        // off, turn it back on.
        if (tapExitedFullscreenAt > 0 && android.os.SystemClock.uptimeMillis() - tapExitedFullscreenAt < 1000
            && !vm.state.value.fullScreen) {
            runCatching { vm.setFullScreen(true) }
        }
        // Cleared on every path past the tab check, so an old stamp cannot turn fullscreen back on
        // for a later tap.
        tapExitedFullscreenAt = 0

        val loc = IntArray(2); tab.getLocationInWindow(loc)
        // The rect values from the tap JSON, the WebView width and its window position go to
        // cssToScreen. vw defaults to 0 when absent. The result becomes fromWindow, the snapshot
        // source.
        val r = HoloMath.cssToScreen(
            o.optDouble("l").toFloat(), o.optDouble("t").toFloat(),
            o.optDouble("w").toFloat(), o.optDouble("h").toFloat(),
            o.optDouble("vw", 0.0).toFloat(), tab.width, loc[0], loc[1])
        HoloLog.log("open tap (${o.optString("as", "plain")}, ${o.optString("how", "click")}" +
            (if (o.optInt("through") > 0) ", under an overlay" else "") + ") ${o.optInt("nw")}x${o.optInt("nh")} on " +
            PipDiag.safe(tab.url) + (if (src.startsWith("data:")) " (data URL)" else ""))
        // pageUrl falls back to an empty string when the WebView has no URL. The snapshot starts
        // as null for open to fill.
        open(activity, Request(tabId, src, tab.url ?: "", r, null,
            o.optInt("nw"), o.optInt("nh"), "tap"))
    }

    fun openFromMenu(activity: Activity?, vm: BrowserViewModel, t: ImageMenuTarget) {
        if (activity == null) { HoloLog.log("menu 3D view: no activity"); return }
        vm.closeImageMenu()
        // Give the menu time to leave the window before we look up the image's rect
        // on the page.
        val tab = vm.webViews.peek(t.tabId)
        Handler(Looper.getMainLooper()).postDelayed({
            // busy is checked after the delay, so an open, floating window or home screen that
            // arrived meanwhile takes precedence.
            if (busy(vm)) { HoloLog.log("menu 3D view refused (busy)"); return@postDelayed }
            // With no WebView there is nothing to query, so the viewer opens with no rect and no
            // size.
            if (tab == null) { open(activity, Request(t.tabId, t.imageUrl, t.pageUrl, null, null, 0, 0, "menu")); return@postDelayed }
            try {
                val js = HoloJs.findJs(t.imageUrl)
                tab.evaluateJavascript(js) { raw ->
                    val o = runCatching {
                        // evaluateJavascript hands back the script result JSON-encoded, so a
                        // string result arrives quoted. It is unwrapped with JSONTokener and then
                        // parsed as an object. A null or non-string result ends as o = null.
                        if (raw != null && raw != "null") org.json.JSONTokener(raw).nextValue().let {
                            org.json.JSONObject(it as String) } else null
                    }.getOrNull()
                    val loc = IntArray(2); tab.getLocationInWindow(loc)
                    val r = o?.let {
                        HoloMath.cssToScreen(it.optDouble("l").toFloat(), it.optDouble("t").toFloat(),
                            it.optDouble("w").toFloat(), it.optDouble("h").toFloat(),
                            it.optDouble("vw", 0.0).toFloat(), tab.width, loc[0], loc[1])
                    }
                    // With no rect, open skips the snapshot; the log calls this placement centre.
                    HoloLog.log("open menu (" + (if (r != null) "image found on page" else "image not on screen → centre") + ") on " + PipDiag.safe(t.pageUrl))
                    open(activity, Request(t.tabId, t.imageUrl, t.pageUrl, r, null,
                        o?.optInt("nw") ?: 0, o?.optInt("nh") ?: 0, "menu"))
                }
            } catch (_: Throwable) {
                // If running the script throws, the viewer opens without a rect or size.
                open(activity, Request(t.tabId, t.imageUrl, t.pageUrl, null, null, 0, 0, "menu"))
            }
        }, 320)
    }

    private fun open(activity: Activity, req: Request) {
        // Only one request at a time: a later open is dropped and clears opening.
        if (request != null) { opening = false; return }
        last = "open " + req.via
        // Hold the pre-overlay window open from the moment we decide: it extends through
        // the PixelCopy round-trip, and a rare failure leaves it to expire via
        // refuseReason's 3 s window.
        opening = true; claimAt = android.os.SystemClock.uptimeMillis()
        val rect = req.fromWindow
        // With no rect, or one under 4 px on either side, the request is set at once without a
        // snapshot.
        if (rect == null || rect.w < 4 || rect.h < 4) { request = req; return }
        try {
            // One PixelCopy of the image's on-screen rect.
            val src = Rect(rect.l.toInt(), rect.t.toInt(), (rect.l + rect.w).toInt(), (rect.t + rect.h).toInt())
            // Only snapshot when the source rect is ENTIRELY on-screen; otherwise open
            // without a snapshot.
            val dv = activity.window.decorView
            // Example: in a window 1080 wide, a rect spanning 900 to 1200 has right 1200 > 1080,
            // so the snapshot is skipped.
            if (src.left < 0 || src.top < 0 || src.right > dv.width || src.bottom > dv.height || src.isEmpty) {
                HoloLog.log("snapshot skipped (image partly off-screen)")
                request = req; return
            }
            // Scale the bitmap to ≤1024 px on the long edge.
            val maxEdge = max(rect.w, rect.h)
            // The scale only shrinks. A 2048x1536 rect gives 0.5, so the bitmap is 1024x768; a
            // 600x400 rect keeps 1.0.
            val scale = (1024f / maxEdge).coerceAtMost(1f)
            val bw = (rect.w * scale).toInt().coerceAtLeast(1)
            val bh = (rect.h * scale).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, src, bmp, { copyResult ->
                if (copyResult != PixelCopy.SUCCESS) HoloLog.log("snapshot failed ($copyResult) → image loads from the network")
                // The callback runs on the main looper. If a request was set while the copy was in
                // flight, this result is dropped.
                if (request != null) return@request
                val sequenced = Request(req.tabId, req.src, req.pageUrl, req.fromWindow,
                    if (copyResult == PixelCopy.SUCCESS) bmp else null, req.nw, req.nh, req.via)
                // A failed copy still opens the viewer, with a null snapshot.
                request = sequenced
            }, Handler(Looper.getMainLooper()))
        } catch (t: Throwable) {
            // A snapshot failure must not block the overlay: open without a snapshot.
            HoloLog.log("snapshot error ${t.javaClass.simpleName}")
            request = req
        }
    }

    /** Decode in memory, downsampled and fitted to the texture size. */
    fun decode(bytes: ByteArray): Bitmap? = try {
        // The first decode reads only the dimensions, to pick inSampleSize; the second decodes the
        // pixels at that sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = HoloMath.sampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
        decoded?.let { image ->
            val fit = HoloMath.fitTexture(image.width, image.height)
            // The bitmap is rescaled only when fitTexture changes its size; otherwise the decoded
            // one is returned. Bytes that cannot be decoded, or any thrown error, give null.
            if (fit.first != image.width || fit.second != image.height) {
                Bitmap.createScaledBitmap(image, fit.first, fit.second, true)
            } else image
        }
    } catch (_: Throwable) { null }

    /** Cheap two-pass box blur (horizontal, then vertical); the result is opaque. */
    fun blurBitmap(src: Bitmap, radius: Int): Bitmap {
        val w = src.width; val h = src.height
        val tmp = IntArray(w * h); src.getPixels(tmp, 0, w, 0, 0, w, h)
        // The horizontal pass feeds the vertical pass, so each output pixel averages a (2r+1) by
        // (2r+1) box, cut off at the edges.
        val out = blurBitmapPass(w, h, radius, blurBitmapPass(w, h, radius, tmp, true), false)
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }
    private fun blurBitmapPass(w: Int, h: Int, r: Int, src: IntArray, horizontal: Boolean): IntArray {
        val dst = IntArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            // n counts only in-bounds samples, so edge pixels average fewer neighbours: radius 2
            // at x = 0 averages 3 pixels, not 5. Because k = 0 is always in bounds, n is at least
            // 1.
            var ra = 0; var ga = 0; var ba = 0; var n = 0
            for (k in -r..r) {
                val xx = if (horizontal) x + k else x; val yy = if (horizontal) y else y + k
                if (xx in 0 until w && yy in 0 until h) {
                    val c = src[yy * w + xx]; ra += (c shr 16) and 0xFF; ga += (c shr 8) and 0xFF; ba += c and 0xFF; n++
                }
            }
            // Alpha is forced to 0xFF, so any transparency in the source is lost.
            dst[y * w + x] = (0xFF shl 24) or ((ra / n) shl 16) or ((ga / n) shl 8) or (ba / n)
        }
        return dst
    }

    // ===== Small helpers ========================================================

    /** Find the hosting Activity, unwrapping at most 8 context wrappers. */
    fun activityOf(c: Context?): Activity? {
        var ctx = c
        var depth = 0
        // depth++ < 8 allows at most eight checks. A chain with no Activity within that depth, or
        // a context that is not a wrapper, returns null.
        while (ctx != null && depth++ < 8) { if (ctx is Activity) return ctx; ctx = (ctx as? android.content.ContextWrapper)?.baseContext }
        return null
    }

    /**
     * areAnimatorsEnabled is false when system animations are turned off. Any error counts as
     * motion allowed.
     */
    fun reducedMotion(): Boolean = try { !android.animation.ValueAnimator.areAnimatorsEnabled() } catch (_: Throwable) { false }

}

/** The WebView's default user-agent, or a generic Android one if it can't be read. */
internal fun ua(ctx: Context): String = try {
    // The `!!` turns a null user-agent into an exception, so null and a throwing WebView both end
    // in the generic fallback.
    WebSettings.getDefaultUserAgent(ctx)!!
} catch (_: Throwable) { "Mozilla/5.0 (Linux; Android 14)" }

/** Shows the holographic viewer over the whole window while [HoloViewer.request] is set. */
@Composable
fun HoloViewerHost(vm: BrowserViewModel) {
    val req = HoloViewer.request ?: return
    HoloViewerScreen(vm = vm, request = req)
}

@Composable
private fun HoloViewerScreen(vm: BrowserViewModel, request: HoloViewer.Request) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val activity = ctx as? Activity
    val scope = rememberCoroutineScope()

    // One scene and renderer per request.
    val scene = remember(request) {
        // Width and height fall back to the snapshot's size and are never below 1, even with no
        // snapshot.
        val snap = request.snapshot
        HoloScene(
            from = request.fromWindow ?: R(0f, 0f, 0f, 0f),
            imgW = if (request.nw > 0) request.nw else max(snap?.width ?: 0, 1),
            imgH = if (request.nh > 0) request.nh else max(snap?.height ?: 0, 1),
            reducedMotion = HoloViewer.reducedMotion(),
        ).apply { snap?.let { pendingBitmap.set(it) } }
    }
    // Released in the `onDispose` of the `DisposableEffect` keyed on the same request.
    val renderer = remember(request) { HoloRenderer(ctx.assets, scene) }

    var progress by remember { mutableFloatStateOf(0f) }
    var placed by remember { mutableStateOf(false) }       // viewport laid out yet?
    var gyroOn by remember { mutableStateOf(true) }
    var autoRotate by remember { mutableStateOf(false) }
    var depthLabel by remember { mutableStateOf("Estimating depth…") }
    val fetchedState = remember { mutableStateOf<ImageActions.Fetched?>(null) }
    var fetched by fetchedState
    var failed by remember { mutableStateOf<String?>(null) }     // GL failure → flat 2D fallback
    var closing by remember { mutableStateOf(false) }
    var backdrop by remember { mutableStateOf<Bitmap?>(null) }   // window capture used below API 31

    // May be null when the tab has no WebView, so every WebView call here is null-guarded.
    val webView = remember(request) { vm.webViews.peek(request.tabId) }

    // Clearing the request makes `HoloViewerHost` compose nothing, which disposes every effect
    // below. The page is also told to show its own overlay again.
    fun finish() {
        HoloViewer.request = null
        if (webView != null) {
            try { webView.evaluateJavascript("window.__avHoloHide&&window.__avHoloHide(0)", null) } catch (_: Throwable) {}
        }
    }

    // Repeated taps, back presses or touch-closes are ignored after the first.
    fun close() {
        if (closing) return
        closing = true
        try { view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) } catch (_: Throwable) {}
        scene.open = false
        // After a GL failure the flat view finishes at once, rather than waiting on
        // `scene.onClosed`.
        if (failed != null) finish()
    }

    // Scene callbacks.
    scene.onClosed = {
        HoloLog.log("closed after ${scene.frames} frames, avg ${"%.1f".format(scene.avgFrameMs)} ms, effects level ${scene.level}")
        finish()
    }
    scene.onFailed = { msg ->
        failed = msg
        HoloLog.log("GL failed: $msg → flat 2D view")
    }

    BackHandler(enabled = true) { close() }

    DisposableEffect(request) {
        // Haptic bump on open.
        try { view.performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY) } catch (_: Throwable) {}

        // Hide the page's own overlay.
        try { webView?.evaluateJavascript("window.__avHoloHide&&window.__avHoloHide(1)", null) } catch (_: Throwable) {}

        // API 31+: blur the web content. Older devices capture the window as a backdrop instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { webView?.setRenderEffect(RenderEffect.createBlurEffect(14f, 14f, Shader.TileMode.CLAMP)) } catch (_: Throwable) {}
        } else if (activity != null) {
            try {
                val src = activity.window.decorView
                // Captured at a quarter of the window size to keep the blur cheap. Each side is at
                // least 1 because `createBitmap` rejects zero sizes.
                val b = Bitmap.createBitmap(
                    (src.width / 4).coerceAtLeast(1), (src.height / 4).coerceAtLeast(1), Bitmap.Config.ARGB_8888,
                )
                // The callback runs on the main looper. The blur moves to a background dispatcher
                // in a scope that ends with this screen.
                PixelCopy.request(activity.window, b, { code ->
                    if (code == PixelCopy.SUCCESS) scope.launch(Dispatchers.Default) {
                        backdrop = HoloViewer.blurBitmap(b, 3)
                    }
                }, Handler(Looper.getMainLooper()))
            } catch (_: Throwable) { /* no backdrop */ }
        }
        onDispose {
            // Undoes the blur set on open, on the same API level check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { webView?.setRenderEffect(null) } catch (_: Throwable) {}
            }
            renderer.stop()
        }
    }

    // Order matters here. A quick depth from the snapshot shows something at once. Then the full
    // image replaces it, with `imgW`/`imgH` set before the bitmap is queued. Last, the model depth
    // refines whichever bitmap is available.
    LaunchedEffect(request) {
        val t0 = SystemClock.uptimeMillis()
        request.snapshot?.let { snap ->
            HoloDepth.quick(snap)?.let { d -> scene.pendingDepth.set(d); depthLabel = "Depth: estimated · refining…" }
        }
        val img = withContext(Dispatchers.IO) { fetchImage(request, ctx) }
        fetched = img
        val bmp = img?.let { withContext(Dispatchers.Default) { decodeFetched(it) } }
        HoloLog.log(if (bmp != null) "image ${bmp.width}x${bmp.height} in ${SystemClock.uptimeMillis() - t0} ms"
                    else "image fetch/decode failed → ${if (request.snapshot != null) "snapshot" else "nothing"}")
        if (bmp != null) {
            HoloDepth.quick(bmp)?.let { d ->
                scene.imgW = bmp.width; scene.imgH = bmp.height
                scene.pendingBitmap.set(bmp); scene.pendingDepth.set(d)
                depthLabel = "Depth: estimated · refining…"
            } ?: run { scene.imgW = bmp.width; scene.imgH = bmp.height; scene.pendingBitmap.set(bmp) }
        }
        val useBmp = bmp ?: request.snapshot
        // With neither a fetched image nor a snapshot there is nothing to estimate depth from, so
        // the effect stops here.
        if (useBmp == null) { depthLabel = "Couldn't load this image"; return@LaunchedEffect }
        val result = HoloDepth.model(ctx, useBmp)
        if (result != null) {
            scene.pendingDepth.set(result.depth)
            depthLabel = "Depth: ${result.source}"
            HoloLog.log("depth ${result.source} in ${result.ms} ms")
        } else {
            depthLabel = "Depth: estimated (${HoloDepth.status})"
            HoloLog.log("depth: estimated only (${HoloDepth.status})")
        }
    }

    // Copy the scene's progress into Compose state once per frame.
    LaunchedEffect(request) {
        // Runs until the request changes or the screen leaves composition. Each pass waits for the
        // next frame.
        while (true) { withFrameNanos { }; progress = scene.progress }
    }

    // The previous `onDispose` stops the sensors before each restart, so `start` never runs twice.
    // Turning the gyro off also zeroes its angles so the view recentres.
    DisposableEffect(gyroOn) {
        if (gyroOn) HoloSensors.start(ctx, scene) else { HoloSensors.stop(); scene.gyroYaw = 0f; scene.gyroPitch = 0f }
        onDispose { HoloSensors.stop() }
    }
    // Written on every recomposition, so the scene always holds the current toggle.
    scene.autoRotate = autoRotate

    // The controls fade in with opening progress and vanish at once when closing starts.
    val uiAlpha = (if (closing) 0f else progress).coerceIn(0f, 1f)

    Box(
        Modifier
            .fillMaxSize()
            .testTag("holo_viewer")
            .onGloballyPositioned { coords ->
                if (placed) return@onGloballyPositioned
                // Runs only once, on first layout. The launch rect arrives in window coordinates,
                // so the box's window origin is subtracted to make it box-local.
                val o = coords.positionInWindow()
                val fw = request.fromWindow
                val vw = coords.size.width.toFloat(); val vh = coords.size.height.toFloat()
                // With no launch rect, the opening rect is the middle 60% of the image fitted to
                // the viewport. For example, a fit of w=1000, h=500 centred at (540, 960) gives
                // R(240, 810, 600, 300).
                scene.from = if (fw != null) R(fw.l - o.x, fw.t - o.y, fw.w, fw.h)
                             else HoloMath.floatRect(scene.imgW, scene.imgH, vw.toInt(), vh.toInt())
                    .let { t -> R(t.cx - t.w * 0.3f, t.cy - t.h * 0.3f, t.w * 0.6f, t.h * 0.6f) } // center tile as fallback
                // Setting `placed` is what adds the GL view below, so `scene.from` is always set
                // before the renderer gets its surface.
                placed = true
            },
    ) {
        // Pre-API-31 backdrop: the captured activity window.
        backdrop?.let {
            Image(
                bitmap = it.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = progress.coerceIn(0f, 1f) },
                contentScale = ContentScale.FillBounds,
            )
        }
        // Dim wash over the page.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.20f * progress.coerceIn(0f, 1f))))

        // The GL view is left out until placement and is removed for good once GL fails.
        if (placed && failed == null) {
            AndroidView(
                modifier = Modifier.fillMaxSize().testTag("holo_gl"),
                factory = { c ->
                    TextureView(c).apply {
                        // Not opaque, so the blur, backdrop and dim wash show through around the
                        // image.
                        isOpaque = false
                        surfaceTextureListener = renderer
                        setOnTouchListener(HoloTouch(c, scene) { close() })
                    }
                },
            )
        }

        // Flat 2D fallback after a GL failure: the image itself, tilted by drag.
        if (failed != null) {
            // Decoded once per fetched image. Before a fetch completes, or if it fails, the
            // snapshot is shown.
            val flatBmp = remember(fetched) {
                fetched?.let { HoloViewer.decode(it.bytes) } ?: request.snapshot
            }
            flatBmp?.let { b ->
                Image(
                    bitmap = b.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).padding(28.dp)
                        .graphicsLayer {
                            rotationY = scene.dragYaw
                            rotationX = -scene.dragPitch
                        }
                        .clickable { close() },
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // Top label: depth status.
        Text(
            text = depthLabel,
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp,
            modifier = Modifier
                .align(Alignment.TopCenter).statusBarsPadding().padding(top = 14.dp)
                .graphicsLayer { alpha = uiAlpha }
                .clip(RoundedCornerShape(50)).background(Color(0x66101826)).padding(horizontal = 12.dp, vertical = 5.dp),
        )

        // Bottom control strip.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 22.dp)
                .graphicsLayer { alpha = uiAlpha },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HoloButton("Close", "holo_close") { close() }
            // `fetched` is still null while loading and is passed through as is.
            HoloButton("Save", "holo_save") { scope.launch(Dispatchers.IO) { saveImage(request, ctx, fetchedState, vm) } }
            HoloButton("Share", "holo_share") { scope.launch(Dispatchers.IO) { saveSnapshot(request, ctx, fetchedState) } }
            HoloButton(if (gyroOn) "Gyro on" else "Gyro off", "holo_gyro", on = gyroOn) { gyroOn = !gyroOn }
            HoloButton("Auto-rotate", "holo_auto", on = autoRotate) { autoRotate = !autoRotate }
        }
    }
}

@Composable
private fun HoloButton(label: String, tag: String, on: Boolean = false, onClick: () -> Unit) {
    Text(
        text = label,
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier
            .testTag(tag)
            .clip(RoundedCornerShape(50))
            .background(if (on) Color(0x8822D3EE) else Color(0x66101826))
            .border(1.dp, Color(0x6667E8F9), RoundedCornerShape(50))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}
