package com.norletia.pro.ui.theme

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inspector.WindowInspector
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Frosted-glass colors for panes and popups, popup inks derived from the
 * screen background, and cross-window blur for dialog windows.
 */
object Frost {
    /** True when cross-window blur is available (API 31+) and currently enabled. */
    val blurOn: Boolean
        get() = Build.VERSION.SDK_INT >= 31 && crossWindowBlur

    const val TRANSPARENT_POPOUTS = true

    /**
     * Glass tint alphas:
     *  - [ALPHA_DARK]: dark panes.
     *  - [ALPHA_BLUR]: panes over a real blur.
     *  - [ALPHA_FALLBACK]: flat fallback when there is no blur.
     */
    const val ALPHA_DARK = 0.70f
    const val ALPHA_BLUR = 0.76f
    const val ALPHA_FALLBACK = 0.86f

    const val BLUR_RADIUS_DP = 48

    /** Pick the tint alpha for the current backend. */
    fun panelAlpha(blur: Boolean = blurOn): Float = if (blur) ALPHA_BLUR else ALPHA_FALLBACK

    /** Upper clamp on a dialog's dim amount when blur is applied behind it. */
    const val DIM_MAX = 0.22f

    /**
     * Light tint: white lifted toward the palette's gradient top. On dark
     * palettes, or when the dark ink would fall under 7:1 on it, a faint lift
     * toward the primary is used instead, and plain white if even that fails.
     */
    fun tint(p: TrendingPalette, amount: Float = 0.14f): Color {
        val tint = lerp(Color.White, p.gradientTop, amount)
        // Dark palettes never use the lifted tint and always take the fallback branch.
        return if (!p.isDark &&
            contrastRatio(Color(0xFF0A1F3D), tint) >= 7.0) tint
        else {
            val gentle = lerp(Color.White, p.primary, 0.05f)
            if (contrastRatio(Color(0xFF0A1F3D), gentle) >= 7.0) gentle
            else Color.White
        }
    }

    /**
     * One solid tone for flat surfaces: the glass tint composited at its own
     * alpha over the opaque screen background.
     */
    fun solid(): Color {
        val a = GlassTint.color
        val bg = screenBg().copy(alpha = 1f)
        // The alpha is the blend weight. At 0.76 the result is 76% tint and 24% background.
        return if (a.alpha <= 0f) bg else lerp(bg, a.copy(alpha = 1f), a.alpha)
    }

    /** Pane color; currently the glass tint, whatever the palette or backend. */
    fun panel(
        p: TrendingPalette = ActiveTrendingTheme.palette,
        blur: Boolean = blurOn,
    ): Color = GlassTint.color

    /** Stronger variant (sheets, sub-header bars); currently the glass tint too. */
    fun panelStrong(
        p: TrendingPalette = ActiveTrendingTheme.palette,
        blur: Boolean = blurOn,
    ): Color = GlassTint.color

    /** The dominant background color last reported by the page, if any. */
    private val backdropState = mutableStateOf<Color?>(null)
    var backdrop: Color?
        get() = backdropState.value
        set(v) { backdropState.value = v }

    /**
     * Publish the dominant background color: the first parseable CSS color of a
     * '|'-separated list, with rgba values read as rgb. Deduped, so an equal
     * color causes no state change.
     */
    fun reportBackdrop(raw: String?) {
        // A null input acts like an empty list, which yields no color and returns early.
        val rgb = raw ?: ""
        val color = rgb.split('|')
            .mapNotNull { AdaptiveLogo.parseCss(it.replace(Regex("rgba\\(([^,]+),([^,]+),([^,]+),[^)]*\\)"), "rgb($1,$2,$3)")) }
            .firstOrNull() ?: return
        // Posted to the main thread; the write is skipped when the color is unchanged.
        Handler(Looper.getMainLooper()).post {
            if (backdrop == null || backdrop != color) backdrop = color
        }
    }

    /**
     * Legible content ink for a [bg]: the bg's own hue shifted 180 deg (kept
     * neutral on near-greys) at a bright or dark value depending on its
     * luminance, falling back to white or black when it would not reach 4.5:1.
     */
    fun inkFor(bg: Color): Color {
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(
            android.graphics.Color.argb(255, (bg.red * 255f).toInt(), (bg.green * 255f).toInt(), (bg.blue * 255f).toInt()), hsv)
        // This is the complementary hue. For example, a bg at 200 deg gives ink at 20 deg.
        val hue = (hsv[0] + 180f) % 360f
        // Below 8% saturation the ink's saturation is zeroed, so greys get neutral ink rather than
        // a random hue.
        val keepHue = if (hsv[1] < 0.08f) 0f else 1f
        if (bg.luminance() < 0.42f) {
            // Dark bg -> a bright, barely saturated ink.
            val bright = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, 0.22f * keepHue, 1f)))
            return if (contrastRatio(bright, bg) >= 4.5) bright else Color.White
        }
        val dark = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, 0.90f * keepHue, 0.22f)))
        return if (contrastRatio(dark, bg) >= 4.5) dark else Color.Black
    }

    /** The reported `backdrop` while on a page, else the palette's background. */
    private fun screenBg(): Color {
        val p = ActiveTrendingTheme.palette
        // A stale backdrop is ignored off-page, so the palette fallback applies there.
        val bg = if (AdaptiveLogo.onPage) backdrop else null
        return bg ?: if (p.isDark) Color(0xFF101418) else p.gradientTop
    }

    // ---- popup legibility (transparent popouts) ----------------------------
    // Popup inks are derived from the screen background and the glass tint,
    // not taken from the raw theme palette.

    /** Crisp popup ink: near-white on dark panes, near-black on light. */
    val popInk: Color get() {
        // neonWhite overrides everything with a fixed slate ink.
        if (GlassTint.neonWhite) return Color(0xFF2A3342)
        val tint = GlassTint.color
        val bg = screenBg()
        // The pane as seen: the glass tint composited over the screen background.
        val pane = if (tint.alpha <= 0f) bg else lerp(bg, tint.copy(alpha = 1f), tint.alpha)
        // This cutoff (0.33) is lower than the 0.45 used for accents, so a mid-tone pane can get
        // dark ink but light accents.
        return if (pane.luminance() < 0.33f) Color(0xFFF1F3F7) else Color(0xFF15171C)
    }

    /**
     * Accent ink for popups: the active world style's ink for the screen's
     * lightness, else a fixed light or dark accent.
     */
    val popNeonInk: Color get() {
        if (GlassTint.neonWhite) return Color(0xFF2A3342)
        WorldStyles.active?.let { return styleInk(it, screenBg().luminance() < 0.45f) }
        val dark = screenBg().luminance() < 0.45f
        return Color(if (dark) 0xFF5CFFFF else 0xFF3A1CFF)
    }

    /** Per-style, per-mode ink: neon lifted toward white on dark, primary darkened on light. */
    fun styleInk(s: WorldStyle, dark: Boolean): Color = if (dark) {
        lerp(s.neon, Color.White, 0.15f)
    } else {
        lerp(s.primary, Color.Black, 0.45f)
    }

    /**
     * Glow color for popup surfaces: the active world style's neon on dark
     * screens and its primary on light ones, else a fixed color by lightness.
     */
    val popGlow: Color get() {
        if (GlassTint.neonWhite) return Color(0xFF2AA9D8)
        val style = WorldStyles.active
        return if (style != null) {
            if (screenBg().luminance() < 0.45f) style.neon else style.primary
        } else {
            Color(if (screenBg().luminance() < 0.45f) 0xFF00E5FF else 0xFFD1009E)
        }
    }

    /**
     * Accent for the nav pill: the active world style's neon, darkened less when
     * selected; otherwise the palette primary, nudged toward white (dark
     * screens) or black (light screens) when not selected.
     */
    fun navNeon(selected: Boolean): Color {
        val dark = screenBg().luminance() < 0.45f
        WorldStyles.active?.let { world ->
            return lerp(world.neon, Color.Black, if (selected) 0.12f else 0.28f)
        }
        val base = ActiveTrendingTheme.palette.primary
        return if (selected) base
        else lerp(base, if (dark) Color.White else Color.Black, 0.18f)
    }

    /** Secondary ink for popup sections/meta -- one step under [popInk]. */
    val popInkMuted: Color get() = popInk.copy(alpha = 0.82f)

    /** Popup hairline/divider drawn over a popped surface. */
    val popOutline: Color
        get() = if (GlassTint.neonWhite) Color(0x66A9C4DD) else popGlow.copy(alpha = 0.55f)

    /**
     * The alpha bytes are 0xB3 (about 70%) and 0x80 (about 50%). borderSoft uses 0x66 (40%) and
     * 0x4D (30%).
     */
    val border: Color get() = Color(if (GlassTint.neonWhite) 0x80A9C4DD else 0xB3FFFFFF)

    val borderSoft: Color get() = Color(if (GlassTint.neonWhite) 0x4DA9C4DD else 0x66FFFFFF)

    /**
     * Worst-case contrast of the dark content ink once [panel] is composited at
     * [alpha] over the strictest backdrop (pure black).
     */
    fun worstInkContrast(panel: Color, alpha: Float): Double {
        // Over black, the pane is at its darkest, which is the lowest contrast for dark ink. At
        // alpha 0.86 it keeps 14% black.
        val composited = lerp(Color.Black, panel.copy(alpha = 1f), alpha)
        return contrastRatio(Color(0xFF0A1F3D), composited)
    }

    /** Whether the system currently allows cross-window blur. */
    @Volatile var crossWindowBlur: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    /**
     * This guard makes the blur-enabled listener register only once, however many activities call
     * install.
     */
    private val listening = AtomicBoolean(false)

    /**
     * Track `isCrossWindowBlurEnabled` and blur dialog windows when this
     * activity's window loses focus. No-op on API < 31.
     */
    fun install(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            val wm = activity.windowManager
            // If this throws, crossWindowBlur keeps its SDK-based default.
            crossWindowBlur = wm.isCrossWindowBlurEnabled
            if (listening.compareAndSet(false, true)) {
                wm.addCrossWindowBlurEnabledListener(activity.applicationContext.mainExecutor) { on ->
                    crossWindowBlur = on
                }
            }
        } catch (_: Throwable) { }
        activity.window?.decorView?.also { host ->
            try {
                // Blur on losing focus, shortly after the dialog window appears.
                host.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
                    if (!hasFocus) host.postDelayed({ blurDialogs(activity, host) }, 16)
                }
            } catch (_: Throwable) { }
        }
    }

    /**
     * Weak keys let finished dialog views be collected while still preventing them from being
     * re-blurred.
     */
    private val done = WeakHashMap<View, Boolean>()

    private fun blurDialogs(activity: Activity, host: View) {
        // This does nothing unless blur is supported, enabled by the system, and selected as the
        // glass mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !crossWindowBlur ||
            GlassTint.mode != GlassBgMode.BLUR) return
        try {
            val density = activity.resources.displayMetrics.density
            for (view in WindowInspector.getGlobalWindowViews()) {
                // The host must be skipped because the activity window is itself TYPE_APPLICATION
                // and would pass isDialogType.
                if (view === host || view in done || !view.isAttachedToWindow) continue
                val lp = view.layoutParams as? WindowManager.LayoutParams ?: continue
                if (!isDialogType(lp.type)) continue
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                // For example, a radius of 48 dp at density 2.75 becomes 132 px.
                val radius = (GlassTint.blurRadiusDp() * density).toInt()
                lp.setBlurBehindRadius(radius)
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    // coerceAtMost only lowers the dim. Dims at or below DIM_MAX, and windows
                    // without FLAG_DIM_BEHIND, stay as they are.
                    lp.dimAmount = lp.dimAmount.coerceAtMost(Frost.DIM_MAX)
                }
                try {
                    (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(view, lp)
                } catch (_: Throwable) { continue }
                done[view] = true
            }
        } catch (_: Throwable) { }
    }

    /**
     * TYPE_APPLICATION is the default window type of a plain Dialog, which is why it is included
     * here.
     */
    fun isDialogType(type: Int): Boolean =
        type == WindowManager.LayoutParams.TYPE_APPLICATION ||
            type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL ||
            type == WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL ||
            type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
}
