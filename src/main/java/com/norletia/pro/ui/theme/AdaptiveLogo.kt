package com.norletia.pro.ui.theme

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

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
