package com.norletia.pro.holo

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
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
import com.norletia.pro.holo.HoloMath.R
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The WebView's default user-agent, or a generic Android one if it can't be read. */
private fun ua(ctx: Context): String = try {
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
            nw = if (request.nw > 0) request.nw else max(snap?.width ?: 0, 1),
            nh = if (request.nh > 0) request.nh else max(snap?.height ?: 0, 1),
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
    var fetched by remember { mutableStateOf<ImageActions.Fetched?>(null) }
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
                        backdrop = HoloDepth.blur(b, 3)
                    }
                }, Handler(Looper.getMainLooper()))
            } catch (_: Throwable) { /* no backdrop */ }
        }
        onDispose {
            // Undoes the blur set on open, on the same API level check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { webView?.setRenderEffect(null) } catch (_: Throwable) {}
            }
            renderer.release()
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
        val bmp = img?.let { withContext(Dispatchers.Default) { fullBitmap(it) } }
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
            HoloButton("Save", "holo_save") { scope.launch(Dispatchers.IO) { saveImage(request, ctx, fetched, vm) } }
            HoloButton("Share", "holo_share") { scope.launch(Dispatchers.IO) { shareImage(request, ctx, fetched) } }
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
