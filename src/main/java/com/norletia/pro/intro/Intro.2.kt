package com.norletia.pro.intro

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private val TITLE = "NxT PrO"

@Composable
fun IntroOverlay(onDone: () -> Unit) {
    val context = LocalContext.current

    // A plain array in remember acts as a flag that survives recomposition without triggering one.
    // finish() can be reached from the timer, a tap, the skip pill, playback completion and
    // playback error, so the flag makes onDone run only once.
    val doneLatch = remember { booleanArrayOf(false) }
    val finish: () -> Unit = {
        if (!doneLatch[0]) { doneLatch[0] = true; Intro.doneInProcess = true; onDone() }
    }

    // Finish by timer as a safety net, and also on the first tap.
    LaunchedEffect(Unit) { delay(13_500L); finish() }

    // Draw into the display cutout and hide the system bars while the intro is shown.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        // Stays 0 below API 28, where it is never read, because the restore is also gated on API
        // 28.
        var previousCutoutMode = 0
        if (window != null) {
            try {
                if (Build.VERSION.SDK_INT >= 28) {
                    // Captured before the change so that onDispose can put back the caller's
                    // cutout mode.
                    previousCutoutMode = window.attributes.layoutInDisplayCutoutMode
                    val attributes = window.attributes
                    attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    // Reassigning attributes is what applies the edited LayoutParams to the
                    // window.
                    window.attributes = attributes
                }
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // A swipe reveals the bars only briefly, and they hide again without this code
                // acting.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } catch (e: Throwable) {
                // Window tweaks are best-effort.
            }
        }
        // Runs on every exit, even if finish() was never called, so the bars and cutout mode are
        // always restored.
        onDispose {
            if (window != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 28) {
                        val attributes = window.attributes
                        attributes.layoutInDisplayCutoutMode = previousCutoutMode
                        window.attributes = attributes
                    }
                    WindowCompat.getInsetsController(window, window.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                } catch (e: Throwable) {
                    // Window tweaks are best-effort.
                }
            }
        }
    }

    // Full-screen black scrim; a tap anywhere finishes the intro.
    val scrimIs = remember { MutableInteractionSource() }
    // clipToBounds trims the oversized video box sized below.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black).clipToBounds()
            .clickable(interactionSource = scrimIs, indication = null) { finish() }
    ) {
        // Size a 1:2 box that covers the screen; the overflowing side is clipped.
        val targetH: Dp
        val targetW: Dp
        // If the screen is narrower than 1:2, height fills and width overflows. For 360×800, the
        // box is 400×800 and 20dp is cut from each side. For 400×700, the box is 400×800.
        if (maxWidth / maxHeight < 0.5f) {
            targetH = maxHeight
            targetW = targetH * 0.5f
        } else {
            targetW = maxWidth
            targetH = targetW / 0.5f
        }
        // requiredSize lets the box exceed the parent's constraints.
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setOnCompletionListener { finish() }
                    // Returning true marks the error as handled.
                    setOnErrorListener { _, _, _ -> finish(); true }
                }
            },
            modifier = Modifier
                .align(Alignment.Center)
                .requiredSize(targetW, targetH),
            onRelease = { it.stopPlayback() },
        )

        // Skip pill in the top-end corner, kept clear of the display cutout.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .windowInsetsPadding(WindowInsets.displayCutout)
                .padding(end = 16.dp, top = 18.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0x55000000))
                .clickable { finish() }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) { Text("Skip \u203A", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}
