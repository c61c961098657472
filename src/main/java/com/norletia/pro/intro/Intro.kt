/*
 * Decides whether a branded intro plays on launch and renders it as a full-screen overlay. The
 * Intro object holds the gate logic, an in-process latch, the enable flag in shared preferences,
 * the optional sound sting and a shared timeline: seven 1500 ms scenes starting at 800 ms, then
 * the logo at 11300 ms. IntroOverlay plays a video sized to cover the screen. IntroOverlayLegacy
 * instead runs its own clock from 0 to 15000 ms and derives every caption, background effect and
 * the logo reveal from that one value through sceneAt, seg and beat. In both overlays a latch sets
 * doneInProcess and calls onDone at most once, whether on timer, tap or skip.
 */
package com.norletia.pro.intro

import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.norletia.pro.R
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
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import com.norletia.pro.license.Signature
import com.norletia.pro.ui.theme.NorletiaLogo
import com.norletia.pro.ui.theme.ChromeWordmark

/**
 * First-open branded intro logic.
 */
object Intro {
    /**
     * Total intro length in milliseconds; the legacy overlay's clock also runs to 15000.
     */
    const val DURATION_MS = 15_000L

    /**
     * Timeline constants in milliseconds: each scene lasts SCENE_MS, the first one starts at
     * SCENES_START, and beat pulses repeat every BEAT_MS.
     */
    const val SCENE_MS = 1500f
    const val SCENES_START = 800f
    const val BEAT_MS = 500f
    /**
     * Recomputed on each read; with seven scenes it is 800 + 7 × 1500 = 11300 ms.
     */
    val LOGO_AT get() = SCENES_START + SCENES.size * SCENE_MS

    /**
     * c0 and c1 are packed ARGB values passed to Color(Long) for the scene's gradient and accent
     * colours.
     */
    data class Scene(val kicker: String, val headline: String, val sub: String,
                     val c0: Long, val c1: Long)

    /**
     * The position in this list is the scene number returned by sceneAt, and the same index
     * selects the entry in CALLOUTS, MOTIF and the progress dots.
     */
    val SCENES = listOf(
        Scene("MUSIC PRO", "DROP THE BASS", "Music Pro DJ deck · 10-band EQ · moods", 0xFF7C3AED, 0xFF22D3EE),
        Scene("BACKGROUND + PiP", "KEEP IT PLAYING", "Screen off, background play, floating PiP window", 0xFFFF3D9A, 0xFF7C3AED),
        Scene("DOWNLOADER", "SAVE ANY VIDEO", "Download in every quality · 4K to 144p", 0xFF22D3EE, 0xFF2563EB),
        Scene("SHIELD", "ADS? BLOCKED.", "Shield ad-block + built-in VPN", 0xFF10B981, 0xFF0EA5E9),
        Scene("TRANSLATE", "300+ LANGUAGES", "Translate any page in one tap", 0xFF06B6D4, 0xFF8B5CF6),
        Scene("AUTO WORKFLOW", "LET IT DO THE STEPS", "Record once · User + Computer steps · Start / Pause / End", 0xFFF59E0B, 0xFFFF3D9A),
        Scene("YOURS ALONE", "SAFE AND PRIVATE", "Safe mode PIN · Incognito · 100 themes", 0xFF334155, 0xFF7C3AED),
    )

    /** Key details shown as callouts, one list per scene. */
    val CALLOUTS: List<List<String>> = listOf(
        listOf("DJ deck", "10-band EQ", "Bass boost"),
        listOf("Screen-off play", "Floating window", "Any website"),
        listOf("Every quality", "Fast", "Watch offline"),
        listOf("Ad-block", "VPN", "Secure DNS"),
        listOf("300+ languages", "Whole pages", "One tap"),
        listOf("Record steps", "Start / Pause / End", "User + Computer"),
        listOf("Safe mode PIN", "Incognito tabs", "100 themes")
    )

    /** Scene (0-based) shown at [tMs], -1 before the montage, or the scene count once the logo is up. */
    fun sceneAt(tMs: Float): Int =
        when {
            /**
             * Example: sceneAt(3000f) = ((3000 − 800) / 1500).toInt() = 1, while sceneAt(11300f)
             * returns 7, which SCENES.getOrNull turns into null so the legacy overlay stops
             * showing scene content.
             */
            tMs < SCENES_START -> -1
            tMs >= LOGO_AT -> SCENES.size
            else -> ((tMs - SCENES_START) / SCENE_MS).toInt().coerceIn(0, SCENES.size - 1)
        }

    /**
     * Maps a scene index to a drawing branch in SceneArt; scene 4 uses motif 5, scene 5 uses motif
     * 4, and scene 6 uses motif 7, which lands in SceneArt's else branch.
     */
    val MOTIF = intArrayOf(0,1,2,3,5,4,7)

    /** 0..1 value sweeping across [start,end], clamped. */
    fun seg(tMs: Float, start: Float, end: Float): Float =
        ((tMs - start) / (end - start)).coerceIn(0f, 1f)

    /** Impulse that fires at each beat and decays within the beat. */
    fun beat(tMs: Float): Float {
        if (tMs < SCENES_START) return 0f
        // ph is the 0..1 phase inside the current 500 ms beat, so the impulse is exp(0) = 1 at
        // each beat and falls to exp(−3) ≈ 0.05 at tMs = 1050, halfway through the first beat.
        val ph = ((tMs - SCENES_START) % BEAT_MS) / BEAT_MS
        return kotlin.math.exp(-ph * 6f)
    }

    /**
     * Gate: play the intro only on a fresh, settings-enabled plain launch.
     * The in-process latch stays set until the task is removed.
     */
    @Volatile
    var doneInProcess: Boolean = false
    /**
     * Clears both latches so a later launch in the same process can show the intro again.
     */
    fun onTaskRemoved() { doneInProcess = false; running = false }

    /**
     * Pure gate checked in order: being disabled, already shown, restoring state, or carrying data
     * each blocks the intro. Otherwise only a null action or ACTION_MAIN shows it, so an
     * ACTION_VIEW intent returns false.
     */
    fun shouldShow(
        enabled: Boolean,
        doneInProcess: Boolean,
        restoring: Boolean,
        action: String?,
        hasData: Boolean,
    ): Boolean {
        if (!enabled) return false
        if (doneInProcess) return false
        if (restoring) return false
        if (hasData) return false
        if (action == null) return true
        if (action == Intent.ACTION_MAIN) return true
        return false
    }

    /**
     * Builds the gate inputs from live state: hasData is true for a data URI or an EXTRA_TEXT
     * extra, and a null intent counts as a plain launch.
     */
    fun shouldShow(ctx: Context, intent: Intent?, restoring: Boolean): Boolean =
        shouldShow(
            enabled = isEnabled(ctx),
            doneInProcess = doneInProcess,
            restoring = restoring,
            action = intent?.action,
            hasData = (intent?.data != null) || (intent?.hasExtra(Intent.EXTRA_TEXT) == true),
        )

    /** True while the intro is running. */
    @Volatile
    var running: Boolean = false

    /**
     * Sound plays only in normal ringer mode; silent and vibrate both return false.
     */
    fun soundAllowed(ringerMode: Int): Boolean = ringerMode == AudioManager.RINGER_MODE_NORMAL

    /** Plays the intro sting unless sound is off (ringer silent/vibrate). */
    internal fun playSting(ctx: Context): MediaPlayer? {
        // Any failure while creating or preparing the player yields null, and callers treat null
        // as no sound.
        return try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (!soundAllowed(am.ringerMode)) return null
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // The raw resource is opened as a slice of a file descriptor; setDataSource receives
            // its offset and length, and the descriptor is closed afterwards.
            val afd: AssetFileDescriptor = ctx.resources.openRawResourceFd(R.raw.intro_sting)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setVolume(0.8f, 0.8f)
            // Preparation is asynchronous: playback starts from the prepared callback and the
            // player releases itself on completion, so a caller only needs to release it if it is
            // torn down before the sound ends.
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { runCatching { it.release() } }
            mp.prepareAsync()
            mp
        } catch (_: Throwable) {
            null
        }
    }

    /** Whether the first-open intro is enabled (default on). */
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    /**
     * apply() writes asynchronously; isEnabled reads the same file and key and defaults to true
     * when nothing has been stored.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }

    /**
     * True only when the activity is really finishing; a rotation, where changingConfigurations is
     * true, returns false.
     */
    fun closedByUser(isFinishing: Boolean, changingConfigurations: Boolean): Boolean =
        isFinishing && !changingConfigurations

    private const val PREFS = "norletia_intro"
    private const val KEY = "enabled"

    val PICS = intArrayOf(
        R.drawable.intro_p0, R.drawable.intro_p1, R.drawable.intro_p2,
        R.drawable.intro_p3, R.drawable.intro_p4, R.drawable.intro_p5,
        R.drawable.intro_p6, R.drawable.intro_p7
    )
}

/**
 * Wordmark text drawn by ChromeWordmark in LogoReveal.
 */
private val TITLE = "NxT PrO"

@Composable
fun IntroOverlay(onDone: () -> Unit) {
    val context = LocalContext.current

    // A one-element array held in remember keeps the finished flag across recompositions without
    // triggering them, so the timer, taps, the skip pill, video completion and video errors
    // together call onDone only once.
    val doneLatch = remember { booleanArrayOf(false) }
    val finish: () -> Unit = {
        if (!doneLatch[0]) { doneLatch[0] = true; Intro.doneInProcess = true; onDone() }
    }

    // Finish by timer as a safety net, and also on the first tap.
    LaunchedEffect(Unit) { delay(13_500L); finish() }

    // Draw into the display cutout and hide the system bars while the intro is shown.
    DisposableEffect(Unit) {
        // Only an Activity context yields a window; with any other context the window tweaks are
        // skipped and only the overlay is drawn.
        val window = (context as? Activity)?.window
        // Saved so that onDispose can restore the window's earlier cutout mode; below API 28 it
        // stays 0 and is never applied.
        var previousCutoutMode = 0
        if (window != null) {
            try {
                if (Build.VERSION.SDK_INT >= 28) {
                    previousCutoutMode = window.attributes.layoutInDisplayCutoutMode
                    val attributes = window.attributes
                    attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window.attributes = attributes
                }
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // The bars stay hidden, but a swipe reveals them temporarily.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } catch (e: Throwable) {
                // Window tweaks are best-effort.
            }
        }
        // Undoes both tweaks when the overlay leaves composition by restoring the saved cutout
        // mode and showing the system bars again.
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
    // A tap anywhere on the scrim finishes the intro; indication = null suppresses the ripple.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black).clipToBounds()
            .clickable(interactionSource = scrimIs, indication = null) { finish() }
    ) {
        // Size a 1:2 box that covers the screen; the overflowing side is clipped.
        val targetH: Dp
        val targetW: Dp
        // Compares the screen's aspect ratio with the 1:2 target. On a 400 × 900 dp screen,
        // 400/900 ≈ 0.44 < 0.5, so the height fills at 900 and the width becomes 450, clipping 25
        // dp per side. On 400 × 700 dp the width fills and the height becomes 800, clipping 50 dp
        // at the top and bottom.
        if (maxWidth / maxHeight < 0.5f) {
            targetH = maxHeight
            targetW = targetH * 0.5f
        } else {
            targetW = maxWidth
            targetH = targetW / 0.5f
        }
        // The factory runs once and calls what VideoViewFactory(finish) returns with the context.
        // Completion and errors both finish the intro, with the error listener returning true to
        // mark the error handled, and onRelease stops playback when the view is discarded.
        AndroidView(
            factory = { ctx ->
                VideoViewFactory(finish)(ctx).apply {
                    setOnCompletionListener { finish() }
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

/**
 * Draws a scene's circular gradient badge with an animated motif; i must be a valid index into
 * SCENES, and lt is an elapsed time in milliseconds that drives the animation.
 */
@Composable
internal fun SceneArt(i: Int, lt: Float, modifier: Modifier) {
    val scene = Intro.SCENES[i]
    val c0 = Color(scene.c0)
    val c1 = Color(scene.c1)
    // Falls back to the scene index when no motif is mapped for it
    val motifId = Intro.MOTIF.getOrElse(i) { i }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // All geometry is given as fractions of the canvas width and height, so the art scales
        // with whatever size the modifier gives it.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w / 2
            val cy = h / 2
            // Background
            drawCircle(
                brush = Brush.linearGradient(colors = listOf(c0, c1), start = Offset.Zero, end = Offset(w, h)),
                radius = w * 0.46f,
                center = Offset(cx, cy),
            )
            // The second circle overlays a white-to-transparent vertical gradient across the top
            // 55% as a gloss highlight.
            drawCircle(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.35f), Color.Transparent),
                    startY = 0f,
                    endY = h * 0.55f,
                ),
                radius = w * 0.46f,
                center = Offset(cx, cy),
            )
            when (motifId) {
                0 -> {
                    drawCircle(Color(0xFF0B0B1E), w * 0.30f, Offset(cx, cy))
                    // Three faint rings at radii 0.16w, 0.22w and 0.28w.
                    for (ring in 1..3) drawCircle(
                        Color.White.copy(alpha = 0.12f), w * (0.10f + 0.06f * ring), Offset(cx, cy), style = Stroke(1.5f)
                    )
                    // Sweep-hand angle in radians; it completes one turn every 2π × 160 ≈ 1005 ms.
                    val a = lt / 160f
                    drawLine(Color.White.copy(alpha = 0.7f), Offset(cx, cy), Offset(cx + cos(a.toDouble()).toFloat() * w * 0.28f, cy + sin(a.toDouble()).toFloat() * w * 0.28f), 3f)
                    // Ten bars stand on a baseline at 0.86h. Because 0.5 + 0.5·sin maps to 0..1,
                    // each height swings between 0.08h and 0.24h, with neighbouring bars phased
                    // 0.9 rad apart.
                    for (pillar in 0 until 10) drawRoundRect(
                        Color.White,
                        Offset((0.20f + pillar * 0.064f) * w, h * 0.86f - (0.08f + 0.16f * (0.5f + 0.5f * sin(lt / 90f + pillar * 0.9f))) * h),
                        Size(w * 0.04f, (0.08f + 0.16f * (0.5f + 0.5f * sin(lt / 90f + pillar * 0.9f))) * h),
                        cornerRadius = CornerRadius(4f, 4f)
                    )
                }
                1 -> {
                    // The dark window drifts: its top-left x oscillates between 0.18w and 0.38w
                    // and its y between 0.24h and 0.36h.
                    val pw = w * (0.28f + 0.10f * sin(lt / 250f))
                    val ph = h * (0.30f + 0.06f * cos(lt / 300f))
                    drawRoundRect(Color(0xFF0B0B1E), Offset(pw, ph), Size(w * 0.46f, h * 0.30f), cornerRadius = CornerRadius(14f, 14f))
                    // Triangle inside the window, positioned relative to the window's moving
                    // origin.
                    val arch = Path()
                    arch.moveTo(pw + w * 0.19f, ph + h * 0.08f)
                    arch.lineTo(pw + w * 0.30f, ph + h * 0.15f)
                    arch.lineTo(pw + w * 0.19f, ph + h * 0.22f)
                    arch.close()
                    drawPath(arch, Color.White)
                    // The bar under the window grows to full width over the first 1000 ms.
                    drawRoundRect(
                        Color.White.copy(alpha = 0.8f),
                        Offset(pw, ph + h * 0.33f),
                        Size(w * 0.46f * Intro.seg(lt, 0f, 1000f), 5f)
                    )
                }
                2 -> {
                    // Vertical bob of ±0.08h, applied to the shaft and arrowhead but not to the
                    // base line.
                    val th = h * 0.08f * sin(lt / 120f)
                    drawLine(Color.White, Offset(cx, h * 0.25f + th), Offset(cx, h * 0.60f + th), 12f, StrokeCap.Round)
                    val tr = Path()
                    tr.moveTo(cx - w * 0.14f, h * 0.50f + th)
                    tr.lineTo(cx, h * 0.66f + th)
                    tr.lineTo(cx + w * 0.14f, h * 0.50f + th)
                    drawPath(tr, Color.White, style = Stroke(12f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawLine(Color.White, Offset(w * 0.30f, h * 0.76f), Offset(w * 0.70f, h * 0.76f), 10f, StrokeCap.Round)
                }
                3 -> {
                    val diamond = Path()
                    diamond.moveTo(cx, h * 0.20f)
                    diamond.lineTo(w * 0.74f, h * 0.30f)
                    // Two cubic curves form the lower half of the outline, mirrored about cx.
                    diamond.cubicTo(w * 0.74f, h * 0.55f, w * 0.64f, h * 0.72f, cx, h * 0.82f)
                    diamond.cubicTo(w * 0.36f, h * 0.72f, w * 0.26f, h * 0.55f, w * 0.26f, h * 0.30f)
                    diamond.close()
                    drawPath(diamond, Color.White)
                    // The checkmark is drawn in two strokes: the short one grows over 150–450 ms,
                    // and the long one appears only after that, growing over 450–650 ms.
                    val e = Intro.seg(lt, 150f, 450f)
                    drawLine(c0, Offset(w * 0.40f, h * 0.50f), Offset(w * 0.40f + w * 0.07f * e, h * 0.50f + h * 0.08f * e), 9f, StrokeCap.Round)
                    if (e >= 1f) drawLine(c0, Offset(w * 0.47f, h * 0.58f), Offset(w * 0.47f + w * 0.14f * Intro.seg(lt, 450f, 650f), h * 0.58f - h * 0.17f * Intro.seg(lt, 450f, 650f)), 9f, StrokeCap.Round)
                    // Six dots spaced 60° apart rotate slowly. Burst k flies out from the centre
                    // over 90k to 90k + 300 ms while shrinking from radius 8 to 2 and fading out,
                    // so burst 5 starts at 450 ms.
                    for (burst in 0..5) {
                        val burstAngle = Math.PI * burst / 3 + lt / 400f
                        val burstProg = Intro.seg(lt, 90f * burst, 90f * burst + 300f)
                        drawCircle(
                            Color(0xFFFF5252).copy(alpha = 1f - burstProg), 2f + 6f * (1f - burstProg),
                            Offset(cx + cos(burstAngle).toFloat() * w * 0.42f * burstProg, cy + sin(burstAngle).toFloat() * h * 0.42f * burstProg)
                        )
                    }
                }
                4 -> {
                    // Two bubbles, the second starting 220 ms after the first, each widen and fade
                    // in over 260 ms.
                    for (user in 0 until 2) {
                        val ready = Intro.seg(lt, 220f * user, 220f * user + 260f)
                        drawRoundRect(
                            Color.White.copy(alpha = ready), Offset(w * (0.20f + 0.18f * user), h * (0.30f + 0.22f * user)),
                            Size(w * 0.42f * ready, h * 0.16f), cornerRadius = CornerRadius(22f, 22f)
                        )
                    }
                    // Three pulsing dots whose radius swings between 2 and 8 px, phased 1 rad
                    // apart.
                    for (tick in 0 until 3) drawCircle(c0, 5f + 3f * sin(lt / 100f + tick), Offset(w * (0.30f + 0.08f * tick), h * 0.38f))
                }
                5 -> {
                    // Six dots orbit at 0.28w by 0.28h, turning once every 2π × 300 ≈ 1885 ms
                    // around a stroked circle crossed by a horizontal line and a vertical oval.
                    for (slot in 0 until 6) {
                        val da = Math.PI * slot / 3 + lt / 300f
                        drawCircle(Color.White, 9f, Offset(cx + cos(da).toFloat() * w * 0.28f, cy + sin(da).toFloat() * h * 0.28f))
                    }
                    drawCircle(Color.White, w * 0.12f, Offset(cx, cy), style = Stroke(6f))
                    drawLine(Color.White, Offset(cx - w * 0.12f, cy), Offset(cx + w * 0.12f, cy), 4f)
                    drawOval(Color.White, Offset(cx - w * 0.05f, cy - w * 0.12f), Size(w * 0.10f, w * 0.24f), style = Stroke(4f))
                }
                6 -> {
                    val cols = listOf(0xFF7C3AED, 0xFF22D3EE, 0xFFFF3D9A, 0xFFF59E0B, 0xFF10B981, 0xFF2563EB, 0xFFEC4899, 0xFFF97316, 0xFFFFFFFF)
                    // 3 × 3 grid: tile % 3 picks the column and tile / 3 the row, so tile 5 sits
                    // at (0.70w, 0.50h). Tiles widen from their centres with a 60 ms stagger, and
                    // each steps one place along the colour list every 200 ms.
                    for (tile in 0 until 9) {
                        val ready = Intro.seg(lt, 60f * tile, 60f * tile + 260f)
                        val x = Offset(w * (0.30f + 0.20f * (tile % 3)), h * (0.30f + 0.20f * (tile / 3)))
                        drawRoundRect(
                            Color(cols[((lt / 200f).toInt() + tile) % cols.size]),
                            Offset(x.x - w * 0.08f * ready, x.y - h * 0.08f), Size(w * 0.16f * ready, h * 0.16f),
                            cornerRadius = CornerRadius(8f, 8f)
                        )
                    }
                }
                8 -> {
                    drawRoundRect(
                        Color(0xFF0B0B1E), Offset(w * 0.20f, h * 0.30f), Size(w * 0.60f, h * 0.38f),
                        CornerRadius(10f, 10f)
                    )
                    drawLine(Color.White, Offset(w * 0.40f, h * 0.76f), Offset(w * 0.60f, h * 0.76f), 4f)
                    // Twelve dots spaced 0.042w apart wave by ±0.07h around 0.49h.
                    for (dot in 0 until 12) {
                        val dotY = (0.49f + 0.07f * sin(lt / 120f + dot * 0.8f)) * h
                        drawCircle(c1, 3f, Offset(w * (0.25f + 0.042f * dot), dotY))
                    }
                    // Blinking red light whose alpha swings between 0.2 and 1.0.
                    drawCircle(
                        Color(0xFFEF4444).copy(alpha = 0.6f + 0.4f * sin(lt / 140f)),
                        w * 0.045f,
                        Offset(w * 0.30f, h * 0.36f)
                    )
                }
                else -> {
                    drawOval(Color(0xFF0B0B1E), Offset(w * 0.22f, h * 0.38f), Size(w * 0.56f, h * 0.22f))
                    drawCircle(Color.White, w * 0.07f, Offset(w * 0.37f, h * 0.49f))
                    drawCircle(Color.White, w * 0.07f, Offset(w * 0.63f, h * 0.49f))
                    drawRoundRect(Color(0xFF0B0B1E), Offset(w * 0.30f, h * 0.24f), Size(w * 0.40f, h * 0.14f), CornerRadius(10f, 10f))
                    // The scan line repeats every 700 ms, moving down from 0.18h to 0.82h and then
                    // jumping back.
                    val altitude = 0.18f + 0.64f * ((lt / 700f) % 1f)
                    drawLine(Color.White.copy(alpha = 0.6f), Offset(w * 0.15f, h * altitude), Offset(w * 0.85f, h * altitude), 3f)
                }
            }
        }
    }
}

/**
 * Ease-out-back curve: rises past 1 slightly before settling at 1.
 */
internal fun easeOutBack(x: Float): Float {
    // Standard ease-out-back constants: x = 0 gives 0, x = 1 gives 1, and x = 0.8 gives about
    // 1.047, which is the overshoot above 1.
    val c1 = 1.70158f
    val c3 = c1 + 1f
    val y = x - 1f
    return 1f + c3 * y * y * y + c1 * y * y
}

// Timed intro overlay: the animated background, the scene captions, the logo reveal
// and the skip controls.
@Composable
fun IntroOverlayLegacy(onDone: () -> Unit) {
  val ctx = LocalContext.current
  // A single clock in milliseconds; everything below reads t.value, so each animation frame
  // recomposes the overlay.
  val t = remember { Animatable(0f) }

  // The same one-shot latch as in IntroOverlay, so the timer end, taps and the skip pill together
  // call onDone only once.
  val finished = remember { booleanArrayOf(false) }
  fun finish() {
    if (!finished[0]) {
      finished[0] = true
      Intro.doneInProcess = true
      onDone()
    }
  }

  // Starts the sting on first composition. On dispose, a player that is still playing gets a
  // completion listener that releases it when the sound ends, and one that is not playing is
  // released at once; if isPlaying throws, getOrDefault(false) leaves the player unreleased.
  DisposableEffect(Unit) {
    val mp = Intro.playSting(ctx)
    onDispose {
      mp?.setOnCompletionListener { it.release() }
      if (mp != null && runCatching { !mp.isPlaying }.getOrDefault(false)) mp.release()
    }
  }

  // Runs the clock linearly from 0 to 15000 over 15 s and then finishes. If the overlay leaves
  // composition first, the effect is cancelled and this finish() is never reached.
  LaunchedEffect(Unit) {
    t.animateTo(15000f, tween(15000, easing = LinearEasing))
    finish()
  }

  val tv = t.value

  // Each spark: base x, base y, speed, tint index.
  val sparks = remember {
    // Seventy pseudo-random sparks, built once. Multiplying by large constants and keeping the
    // last three digits scatters the positions; for example, i = 1 gives x 0.919, y 0.729, speed
    // 0.65 and tint 1. Speeds take five steps from 0.4 to 1.4.
    List(70) { i ->
      floatArrayOf(
        ((i * 7919) % 1000) / 1000f,
        ((i * 104729) % 1000) / 1000f,
        0.4f + (i % 5) * 0.25f,
        (i % 3).toFloat(),
      )
    }
  }

  // The whole overlay fades out over the last 380 ms, from 14620 to 15000.
  val bgFade = 1f - Intro.seg(tv, 14620f, 15000f)

  val si = Intro.sceneAt(tv)
  val sc = Intro.SCENES.getOrNull(si)
  // Time inside the current scene, e.g. tv = 3000 gives scene 1 and sl = 3000 − (1500 + 800) =
  // 700; it is 0 when no scene is active.
  val sl = if (sc != null) tv - (si * Intro.SCENE_MS + Intro.SCENES_START) else 0f

  Box(
    Modifier
      .fillMaxSize()
      .graphicsLayer { alpha = bgFade }
      .background(Color(0xFF07051A))
      .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { finish() }
  ) {
    Canvas(Modifier.fillMaxSize()) {
      val w = size.width
      val h = size.height

      // The background colours follow the scene's pair, falling back to fixed colours before and
      // after the montage.
      val a = Color(sc?.c0 ?: 0xFF7C3AED)
      val b = Color(sc?.c1 ?: 0xFF22D3EE)
      // Glow strength fades in over the first 260 ms of each scene. Outside scenes it follows the
      // global clock, reaching full strength at 600 ms and staying there after the montage.
      val drift = if (sc != null) Intro.seg(sl, 0f, 260f) else Intro.seg(tv, 0f, 600f)
      // The main orb wanders between −0.1w and 0.7w horizontally and between 0.25h and 0.45h
      // vertically; the second orb mirrors its x as w − 0.6·orbX.
      val orbX = w * (0.3f + 0.4f * sin(tv / 700f))
      val orbY = h * (0.35f + 0.1f * cos(tv / 900f))
      drawRect(
        brush = Brush.radialGradient(
          listOf(a.copy(alpha = 0.75f * drift), Color.Transparent),
          center = Offset(orbX, orbY), radius = w * 0.95f
        )
      )
      drawRect(
        brush = Brush.radialGradient(
          listOf(b.copy(alpha = 0.6f * drift), Color.Transparent),
          center = Offset(w - orbX * 0.6f, h * 0.78f), radius = w * 0.8f
        )
      )

      // A diagonal light sweep crosses from −0.6w to 1.6w over the first 520 ms of each scene, and
      // once more over the 900 ms after LOGO_AT, fading as it moves.
      val sweepP = if (sc != null) Intro.seg(sl, 0f, 520f) else Intro.seg(tv, Intro.LOGO_AT, Intro.LOGO_AT + 900f)
      val sweepX = w * (-0.6f + 2.2f * sweepP)
      drawRect(
        brush = Brush.linearGradient(
          listOf(Color.Transparent, Color.White.copy(alpha = 0.16f * (1f - sweepP)), Color.Transparent),
          start = Offset(sweepX - w * 0.4f, 0f),
          end = Offset(sweepX + w * 0.4f, h)
        )
      )

      // Warp is 1 when a scene begins and decays to 0 over 700 ms, pushing sparks up to 25%
      // further from the centre and enlarging them by up to 3 px.
      val warp = if (sc != null) 1f - Intro.seg(sl, 0f, 700f) else 0f
      // Each spark moves up at its own speed and wraps around. The double modulo keeps y within
      // 0..1 because Kotlin's % keeps the sign of the dividend: with s[1] = 0.2 and speed 0.4 at
      // tv = 5000, −0.2 % 1 = −0.2, and then +1 and % 1 give 0.8.
      sparks.forEach { s ->
        val y = ((s[1] - tv / 5000f * s[2]) % 1f + 1f) % 1f
        // The horizontal position adds the warp push plus a small ±0.02 sway.
        val cx = s[0] + (s[0] - 0.5f) * warp * 0.25f + sin(tv / 300f + s[1] * 10f) * 0.02f
        val cy = y + (y - 0.5f) * warp * 0.25f
        val tint = when (s[3].toInt()) {
          0 -> 0xFF7DF9FF
          1 -> 0xFFC084FC
          else -> 0xFFFF7AD9
        }
        // Faster sparks are larger and brighter, with alpha running from about 0.43 at speed 0.4
        // to 0.75 at 1.4.
        drawCircle(
          color = Color(tint).copy(alpha = 0.3f + 0.45f * s[2] / 1.4f),
          radius = 1.5f + 2f * s[2] + 3f * warp,
          center = Offset(cx * w, cy * h)
        )
      }
    }

    // Opening tagline shown before the first scene: it fades in over 0–300 ms, fades out over
    // 650–900 ms and leaves composition at 950 ms, while its scale overshoots from 0.7 toward 1
    // through easeOutBack.
    if (tv < 950f) {
      val fin = Intro.seg(tv, 0f, 300f) * (1f - Intro.seg(tv, 650f, 900f))
      Text(
        "browse beyond",
        color = Color.White.copy(alpha = fin),
        fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp,
        modifier = Modifier.align(Alignment.Center).graphicsLayer {
          val s = 0.7f + 0.3f * easeOutBack(Intro.seg(tv, 0f, 450f))
          scaleX = s; scaleY = s
        }
      )
    }

    // Scene content: enter covers the first 280 ms and exit the last 160 ms (1340–1500) of each
    // 1500 ms scene.
    if (sc != null) {
      val enter = Intro.seg(sl, 0f, 280f)
      val exit = Intro.seg(sl, 1340f, 1500f)
      // SceneCard receives the scene index, the local and global times and both progress values.
      SceneCard(si, sl, tv, enter, exit)

      Column(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
          .padding(start = 24.dp, end = 24.dp, bottom = 92.dp).graphicsLayer { alpha = 1f - exit },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The kicker fades in over 60–260 ms in the scene's second colour.
        Text(
          sc.kicker, color = Color(sc.c1).copy(alpha = Intro.seg(sl, 60f, 260f)),
          fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
          // Headline words animate one after another with a 110 ms stagger; in "DROP THE BASS",
          // BASS runs over 310–520 ms. Each word starts at 1.8× scale, settles near 1 through
          // easeOutBack and then pulses with the beat.
          sc.headline.split(' ').forEachIndexed { wi, word ->
            val s = Intro.seg(sl, 90f + wi * 110f, 300f + wi * 110f)
            Text(
              (if (wi > 0) " " else "") + word,
              style = TextStyle(
                fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp,
                brush = Brush.linearGradient(listOf(Color.White, Color(sc.c1), Color(0xFFFF7AD9)))
              ),
              modifier = Modifier.graphicsLayer {
                alpha = s
                // At s = 1 the scale is 1, plus up to 0.05 on each beat impulse.
                val bs = 1.8f - 0.8f * easeOutBack(s) + 0.05f * Intro.beat(tv) * s
                scaleX = bs; scaleY = bs
                translationY = (1f - s) * -30f - 6f * Intro.beat(tv)
                rotationZ = (1f - s) * 8f
                // On exit, later words slide further left; at full exit, word 2 moves 260 × 1.7 =
                // 442 px.
                translationX = -exit * 260f * (1f + wi * 0.35f)
              }
            )
          }
        }
        // The subtitle rises 18 px into place over 330–560 ms while fading in to 85% opacity.
        val se = Intro.seg(sl, 330f, 560f)
        Text(
          sc.sub, color = Color.White.copy(alpha = 0.85f * se),
          fontSize = 15.sp, fontWeight = FontWeight.Medium,
          modifier = Modifier.padding(top = 8.dp).graphicsLayer {
            translationY = (1f - se) * 18f
          }
        )
      }

      Row(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 64.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Progress dots, one per scene, with the active one drawn as a wider solid pill.
        repeat(Intro.SCENES.size) { i ->
          Box(
            Modifier
              .padding(3.dp)
              .size(width = if (i == si) 18.dp else 6.dp, height = 6.dp)
              .clip(RoundedCornerShape(3.dp))
              .background(if (i == si) Color.White else Color.White.copy(alpha = 0.3f))
          )
        }
      }
    }

    // Drawn at every point on the clock, including before and after the scenes.
    Signature(
      modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
        .padding(bottom = 28.dp),
      onDark = true,
    )

    // Composed from 100 ms before LOGO_AT, so LogoReveal receives lt from −100. Since seg clamps
    // negative times to 0, the ring already shows at its smallest radius before the logo begins to
    // appear.
    if (tv >= Intro.LOGO_AT - 100f) LogoReveal(tv - Intro.LOGO_AT, Modifier.align(Alignment.Center))

    // Skip pill placed below the status bar; both it and the full-screen tap target call finish.
    Box(
      Modifier
        .align(Alignment.TopEnd).statusBarsPadding().padding(top = 10.dp, end = 14.dp)
        .clip(RoundedCornerShape(50))
        .background(Color.White.copy(alpha = 0.16f))
        .clickable { finish() }.padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
      Text("Skip \u203A", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    // The hint stays visible for the whole intro.
    Text(
      "Tap anywhere to skip",
      color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
      modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 24.dp)
    )
  }
}

/**
 * Logo reveal driven by lt, the milliseconds since LOGO_AT: an orbiting ring expands and fades
 * over the first 1000 ms while the logo, wordmark and tagline appear in sequence.
 */
@Composable
private fun LogoReveal(lt: Float, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(320.dp)) {
            // Anillo de aros orbitando que converge al lanzar el logo
            val cRaw = Intro.seg(lt, 0f, 1000f)
            // The centre sits at 36% of the canvas height, above the middle.
            val center = Offset(size.width / 2f, size.height * 0.36f)
            // As cRaw goes from 0 to 1, the radius grows from 0.16 to 0.46 of the canvas width,
            // the stroke thins from 9.6 px to 1.6 px and the ring's alpha falls to 0.
            val radius = size.width * (0.16f + 0.30f * cRaw)
            val ringBrush = Brush.sweepGradient(
                listOf(Color(0xFF8B5CF6), Color(0xFF22D3EE), Color(0xFFFF3D9A), Color(0xFF8B5CF6)),
                center = center,
            )
            drawCircle(
                brush = ringBrush,
                radius = radius,
                center = center,
                style = Stroke(width = 8f * (1.2f - cRaw)),
                alpha = 0.9f * (1f - cRaw),
            )
            // puntitos orbitando (fx)
            for (i in 0 until 14) {
                // Fourteen dots spaced 2π/14 apart ride the ring, making one full circle every 2π
                // × 600 ≈ 3770 ms.
                val ang = i * (Math.PI * 2 / 14) + lt / 600f
                val x = center.x + radius * kotlin.math.cos(ang).toFloat()
                val y = center.y + radius * sin(ang).toFloat()
                drawCircle(
                    color = Color.White.copy(alpha = 0.85f * (1f - cRaw)),
                    radius = 3.5f,
                    center = Offset(x, y),
                )
            }
        }

        // Bloque central: logo + título + tagline
        val lApp = Intro.seg(lt, 0f, 650f)
        Column(
            Modifier.padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NorletiaLogo(
                "NxT PrO",
                Modifier
                    .size(50.dp)
                    .graphicsLayer {
                        alpha = lApp
                        // Over 0–650 ms the logo scales from 0.3 to 1 with overshoot, unrotates
                        // from −30° and rises 60 px into place.
                        val s = 0.3f + easeOutBack(lApp) * 0.7f
                        scaleX = s; scaleY = s
                        rotationZ = (1f - lApp) * -30f
                        translationY = (1f - lApp) * 60f
                    },
            )
            Spacer(Modifier.height(18.dp))

            // The wordmark starts at 380 ms, overlapping the logo's entrance, and completes at 860
            // ms.
            val lTitle = Intro.seg(lt, 380f, 860f)
            ChromeWordmark(
                34,
                Modifier.graphicsLayer {
                    alpha = lTitle
                    translationY = (1f - lTitle) * 40f
                },
                TITLE,
            )

            // The tagline waits until 1000 ms, when the ring has fully faded, then fades in to 85%
            // over 350 ms.
            val lTag = Intro.seg(lt, 1000f, 1350f)
            Text(
                text = "browse beyond ✦",
                color = Color.White.copy(alpha = 0.85f * lTag),
                fontSize = 14.sp,
                letterSpacing = 4.sp,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .graphicsLayer { translationY = (1f - lTag) * 16f },
            )
        }

    }
}
