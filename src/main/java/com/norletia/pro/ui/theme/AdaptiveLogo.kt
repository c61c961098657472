package com.norletia.pro.ui.theme

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.norletia.pro.nextgen.NextGen

// Tint state for the app logo: per-tab page colors, the home live color and ColorMatrix helpers.
object AdaptiveLogo {

    const val SOFT_ALPHA = 0.8f
    const val SOFT_CORE_ALPHA = 0.85f
    const val SOFT_LIFT = 0.12f
    const val STRENGTH = 0.6f

    // Last announced page color per tab.
    private val byTab = mutableStateMapOf<String, Color?>()
    var onPage by mutableStateOf(false)
    var activeTab by mutableStateOf("")
    // Live color used for the logo while no page is shown.
    var homeLiveColor by mutableStateOf<Color?>(null)

    val underTest: Boolean by lazy { Build.FINGERPRINT == "robolectric" }

    /**
     * Explicit wins; off a page it is live, else themePrimary (never null); on a page it is the
     * page color if usable, else null.
     */
    fun targetTint(explicit: Color?, onPage: Boolean, live: Color?, themePrimary: Color, page: Color?): Color? = explicit ?: if (!onPage) live ?: themePrimary else page.takeIf { usable(it) }

    fun report(tabId: String, css: String?) {
        if (tabId.isBlank()) return
        // Model-scale guard: discard rather than track an unbounded number of tabs.
        if (byTab.size > 200) byTab.clear()
        // Unparseable input stores null, which pageColor reports as no color.
        byTab[tabId] = parseCss(css)
    }

    // Drops a tab's remembered color.
    fun forget(tabId: String) {
        byTab.remove(tabId)
    }

    /**
     * A blank activeTab always yields null, since report() rejects blank ids.
     */
    val pageColor: Color? get() = if (onPage) byTab[activeTab] else null

    fun parseCss(v: String?): Color? {
        val s = v?.trim()?.lowercase().orEmpty()
        return runCatching {
            when {
                s.matches(Regex("#[0-9a-f]{6}")) -> Color(android.graphics.Color.parseColor(s))
                // Color#parseColor does not expand #RGB; #ABC means #AABBCC.
                s.matches(Regex("#[0-9a-f]{3}")) -> Color(android.graphics.Color.parseColor("#" + s.drop(1).map { "$it$it" }.joinToString("")))
                // Only the first three components are read, so rgba alpha is dropped; values clamp
                // to 0..255, and "rgb(255,0,0)" gives red. Percentages fail toFloat and end as
                // null.
                s.startsWith("rgb") -> s.substringAfter('(').substringBefore(')').split(',')
                    .take(3).map { it.trim().toFloat().coerceIn(0f, 255f) / 255f }
                    .let { c -> if (c.size == 3) Color(c[0], c[1], c[2]) else null }
                else -> null
            }
        }.getOrNull()
    }

    // Chromatic = max-min channel spread, not luminance: white is neutral (spread 0),
    // while a dark brown like #651C00 still counts as colored.
    fun usable(c: Color?): Boolean {
        if (c == null) return false
        val mx = maxOf(c.red, c.green, c.blue)
        val mn = minOf(c.red, c.green, c.blue)
        // For #651C00 the channels are 0.40, 0.11 and 0, so spread 0.40 and max 0.40 both pass.
        return (mx - mn) >= 0.12f && mx >= 0.15f
    }

    // tintMatrix lightened toward white by `lift`, with its alpha scaled by `alpha`.
    fun softMatrix(c: Color, lift: Float = SOFT_LIFT, alpha: Float = SOFT_ALPHA): FloatArray {
        val matrix = tintMatrix(c)
        // ColorMatrix offsets are on a 0..255 scale, so lift 0.12 adds 30.6 to each channel.
        for (row in 0 until 3) { val at=row*5; for (i in 0..3) matrix[at+i]*=1f-lift; matrix[at+4]=matrix[at+4]*(1f-lift)+255f*lift }
        // Index 18 is the alpha row's alpha coefficient.
        matrix[18]*=alpha
        return matrix
    }

    // Per-row ColorMatrix: each output channel is the pixel's luminance scaled by the
    // color's channel/luminance ratio, weighted by `strength` and mixed with the
    // original channel by (1 - strength). Alpha passes through.
    fun tintMatrix(c: Color, strength: Float = 0.9f): FloatArray {
        // The 0.05 floor keeps black from dividing by zero and caps each ratio at 20.
        val lum = (0.299f * c.red + 0.587f * c.green + 0.114f * c.blue).coerceAtLeast(0.05f)
        val ratio = floatArrayOf(c.red / lum, c.green / lum, c.blue / lum)
        val weights = floatArrayOf(0.299f, 0.587f, 0.114f)
        val matrix = FloatArray(20)
        for (row in 0 until 3) {
            for (col in 0 until 3) {
                matrix[row * 5 + col] = ratio[row] * strength * weights[col] + (if (row == col) 1f - strength else 0f)
            }
        }
        matrix[18] = 1f
        return matrix
    }

    const val WHEEL_TURN_MS = 15_000                  // per-rotation duration (logo)
    /**
     * 630000 ms divides evenly by 18000, 14000 and 10000 (35, 45, 63 turns), so all rings repeat
     * together.
     */
    const val WHEEL_PERIOD_MS = WHEEL_TURN_MS * 42    // 10m30s: exact multiple of all rings
    // Per-ring direction and period (18/14/10 s); the middle ring turns the other way.
    val RING_DIR = floatArrayOf(1f, -1f, 1f)
    val RING_TURN_MS = intArrayOf(18_000, 14_000, 10_000)

    /**
     * Index must be 0..2. A negative ms keeps its sign through %, so the angle turns backward.
     */
    fun ringAngle(index: Int, ms: Float): Float = RING_DIR[index] * 360f * (ms % RING_TURN_MS[index] / RING_TURN_MS[index])
}

/**
 * In-app logo: ring wedges drawn over a fixed core, recoloured against the page behind it.
 *
 * [tint] overrides the page tint; [matchLiveHome] ignores the page so the logo keeps the live
 * Home colour. Tint changes animate over 500 ms. [rotate] spins the rings slowly while
 * animations are enabled, and [soft] draws a dimmed version of the mark.
 * [contentDescription] is announced on the first ring only, so the logo reads as one.
 */
@Composable
fun NorletiaLogo(
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    tint: Color? = null,
    matchLiveHome: Boolean = false,
    rotate: Boolean = true,
    soft: Boolean = false,
) {
    // The tint the page behind the logo calls for, or null to render the source artwork as is.
    val homeLiveColor = AdaptiveLogo.homeLiveColor
    val targetTint = AdaptiveLogo.targetTint(
        explicit = tint,
        onPage = AdaptiveLogo.onPage && !matchLiveHome,
        live = homeLiveColor,
        themePrimary = ActiveTrendingTheme.palette.primary,
        page = AdaptiveLogo.pageColor,
    )
    // Ease the tint on/off instead of snapping.
    val easedTint by animateColorAsState(
        targetTint ?: Color.Transparent,
        animationSpec = tween(500),
        label = "logoTint",
    )
    // Without an override, the live Home colour is used as is; everything else is eased.
    val displayTint: Color? = when {
        targetTint == null -> null
        // Returning the live colour directly keeps the logo in step with live Home changes instead
        // of trailing each one by 500 ms.
        tint == null && homeLiveColor != null && targetTint == homeLiveColor -> homeLiveColor
        else -> easedTint
    }

    val context = LocalContext.current
    val masks = LogoCache.bitmaps(context.resources)
    val ringMasks = masks.rings
    val coreMask = masks.core

    // A nearly transparent tint counts as no tint.
    val hasTint = displayTint != null && displayTint.alpha > 0.01f
    val filter = when {
        soft && hasTint -> LogoCache.filter(displayTint!!, true)
        hasTint -> LogoCache.filter(displayTint!!, false)
        else -> null
    }
    // When a brand click handler is set, tapping the logo invokes it, without a ripple.
    val clickModifier = if (BrandClick.go != null) {
        val source = remember { MutableInteractionSource() }
        // BrandClick.go is read again on tap, so a handler cleared after composition makes the tap
        // do nothing.
        modifier.clickable(
            interactionSource = source,
            indication = null,
            onClick = { BrandClick.go?.invoke() },
        )
    } else {
        modifier
    }

    // Rings turn on a linear 630 s clock; the core stays put.
    // Frozen when animations are off or under test (no infinite loop).
    val spin = rotate && NextGen.animations && !AdaptiveLogo.underTest
    val ms = if (spin) {
        key("wheelClock") {
            // ms is the elapsed time in the current cycle, from 0 to 630000 ms, and wraps to 0
            // afterwards; halfway through a cycle it reads 315000.
            rememberInfiniteTransition("wheel").animateFloat(
                0f,
                630000f,
                infiniteRepeatable(tween(630000, easing = LinearEasing)),
                label = "wheelMs",
            )
        }
    } else {
        null
    }

    // Every child uses matchParentSize, so the images take no part in sizing and the logo's size
    // comes from modifier constraints alone.
    Box(modifier = clickModifier, contentAlignment = Alignment.Center) {
        ringMasks.forEachIndexed { index, ring ->
            val wedgeMod = if (ms != null) {
                // Reading ms.value inside the graphicsLayer block updates only the layer each
                // frame; the Image itself does not recompose.
                Modifier.matchParentSize().graphicsLayer {
                    rotationZ = AdaptiveLogo.ringAngle(index, ms.value)
                }
            } else {
                Modifier.matchParentSize()
            }
            Image(
                bitmap = ring,
                contentDescription = if (index == 0) contentDescription else null,
                modifier = wedgeMod,
                contentScale = contentScale,
                // Untinted soft rings are dimmed.
                alpha = if (soft && !hasTint) 0.8f else 1f,
                colorFilter = filter,
            )
        }
        // Drawn last, so it sits over the rings, unrotated and never colour-filtered.
        Image(
            bitmap = coreMask,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = contentScale,
            alpha = if (soft) 0.85f else 1f,
        )
    }
}
