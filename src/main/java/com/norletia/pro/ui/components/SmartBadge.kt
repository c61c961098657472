/*
 * Builds and places a draggable floating badge that sums up page mode, remembered choices and
 * blocked content. SmartBadge holds the pure parts: mode detection, label text, and conversion
 * between pixel positions and 0–1 fractions of the travel range. FloatingSmartBadge measures its
 * space and the badge, restores or defaults the position and clamps drags. On release it either
 * saves the fraction to shared preferences or hides the badge. SmartBadgeChip draws the glyph row
 * and, when tapped open, the translated status lines above or below it.
 */
package com.norletia.pro.ui.components

import kotlin.text.Regex
import kotlin.text.RegexOption
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import com.norletia.pro.R
import com.norletia.pro.i18n.AppLang
import com.norletia.pro.privacy.HidePresence
import com.norletia.pro.shield.PageStats
import com.norletia.pro.shield.Shield
import com.norletia.pro.smart.SmartHabits

/**
 * A single compact floating badge that expands to an explanation: what mode was
 * detected, what was remembered, and what was protected.
 */
object SmartBadge {
    const val PREFS = "norletia_float_sizes"     // prefs file holding the badge position
    const val KX = "smart_badge_x"
    const val KY = "smart_badge_y"
    /**
     * Both values are in dp and are multiplied by the screen density before being used as pixels.
     */
    const val EDGE_DP = 6f
    const val DEFAULT_TOP_DP = 70f

    /** Best-effort mode detector — read-only signal, no page access. */
    fun detect(url: String?, reel: Boolean, app: Boolean): String = when {
        // Branch order matters: reel wins, and a null URL stops at Page. A video URL reads as
        // Video even when app is true. Search needs both google. and /search anywhere in the URL.
        reel -> "Video"
        url == null -> "Page"
        Regex("youtube\\.com|youtu\\.be|vimeo|dailymotion|/watch|\\.mp4", RegexOption.IGNORE_CASE)
            .containsMatchIn(url) -> "Video"
        app -> "App-like"
        url.contains("google.", true) && url.contains("/search", true) -> "Search"
        else -> "Page"
    }

    /** The collapsed label, e.g. “✦ 🧠 🛡 12 ·”. */
    fun compact(blocked: Int, hidden: Boolean): String =
        "\u2726 \uD83E\uDDE0 \uD83D\uDEE1" +
            (if (blocked > 0) " $blocked" else "") + (if (hidden) " \u00b7" else "")

    /** The expanded receipt. */
    fun lines(detect: String, memory: Int, blocked: Int, thirdParty: Int, hidden: Boolean): List<String> = listOf(
        "Smart Detect: $detect",
        "Memory: $memory smart choices remembered (on this phone only)",
        "Privacy: $blocked blocked \u00b7 $thirdParty third-party hosts" +
            if (hidden) " \u00b7 presence hidden" else "",
    )

    /** Default anchor: right edge minus the margin, [DEFAULT_TOP_DP] from the top. */
    fun defaultPos(
        w: Float, h: Float, maxW: Float, maxH: Float, density: Float,
    ): Pair<Float, Float> =
        FloatingTools.clamp(maxW - w - EDGE_DP * density, DEFAULT_TOP_DP * density, w, h, maxW, maxH)

    /** Map a (clamped) pixel position to 0–1 fractions of the travel range (rotation/density survival). */
    fun toFrac(x: Float, y: Float, w: Float, h: Float, maxW: Float, maxH: Float): Pair<Float, Float> {
        // Example: an in-range x of 430 for a 200 px badge in a 1080 px width gives 430 / 880 ≈
        // 0.49. The floor of 1 avoids dividing by zero when the badge fills the whole axis.
        val c = FloatingTools.clamp(x, y, w, h, maxW, maxH)
        val rx = (maxW - w).coerceAtLeast(1f)
        val ry = (maxH - h).coerceAtLeast(1f)
        return (c.first / rx).coerceIn(0f, 1f) to (c.second / ry).coerceIn(0f, 1f)
    }

    /** Inverse of [toFrac], clamped against the *current* space. */
    fun fromFrac(fx: Float, fy: Float, w: Float, h: Float, maxW: Float, maxH: Float): Pair<Float, Float> =
        FloatingTools.clamp(
            fx.coerceIn(0f, 1f) * (maxW - w).coerceAtLeast(0f),
            fy.coerceIn(0f, 1f) * (maxH - h).coerceAtLeast(0f),
            w, h, maxW, maxH,
        )

    /** Which edge the expander should bias toward: true → open leftward. */
    fun openLeft(x: Float, w: Float, maxW: Float): Boolean = x + w / 2f > maxW / 2f

    /** Expanded panel opens upward when the badge center sits below 60% of the height. */
    fun openUp(y: Float, h: Float, maxH: Float): Boolean = y + h / 2f > maxH * 0.6f
}

/**
 * SMART badge: a persistent, draggable on-screen badge; one tap shows the page's SMART status lines
 * and automation counts. The user drags it anywhere on screen and the position persists.
 */

/** Floating badge: draggable to any screen position (persisted as a fraction). Measures the available area with BoxWithConstraints. */
@Composable
fun FloatingSmartBadge(url: String?, reel: Boolean, app: Boolean, incognito: Boolean, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val density = LocalDensity.current.density
    // Uses the same file name and keys held in PREFS, KX and KY, so saved positions line up with
    // those constants.
    val prefs = remember { ctx.getSharedPreferences("norletia_float_sizes", Context.MODE_PRIVATE) }
    // Returns before composing anything while FloatDismiss reports the smart badge as hidden.
    if (FloatDismiss.isHidden("smart")) return
    androidx.compose.foundation.layout.BoxWithConstraints(modifier) {
        val maxW = constraints.maxWidth.toFloat(); val maxH = constraints.maxHeight.toFloat()
        // sz stays zero until the first measure, and pos stays null until the effect below
        // restores it. Meanwhile the badge is drawn at alpha 0, so it never shows at a temporary
        // spot.
        var sz by remember { mutableStateOf(IntSize.Zero) }
        var pos by remember { mutableStateOf<Pair<Float, Float>?>(null) }
        var dragging by remember { mutableStateOf(false) }
        val w = sz.width.toFloat(); val h = sz.height.toFloat()
        // Runs again whenever the space or badge size changes, for example on rotation, and turns
        // the saved fraction back into pixels. It writes nothing while a drag is in progress. If
        // only x was saved, y falls back to 0, the top.
        androidx.compose.runtime.LaunchedEffect(maxW, maxH, sz) {
            if (sz != IntSize.Zero && !dragging) {
                pos = if (prefs.contains("smart_badge_x")) SmartBadge.fromFrac(
                    prefs.getFloat("smart_badge_x", 1f), prefs.getFloat("smart_badge_y", 0f), w, h, maxW, maxH
                ) else SmartBadge.defaultPos(w, h, maxW, maxH, density)
            }
        }
        // Until pos is set, layout uses the default anchor, so the panel direction flags below
        // still get a position.
        val p = pos ?: SmartBadge.defaultPos(w, h, maxW, maxH, density)
        // Stores fractions rather than pixels, so a later layout of another size maps back to the
        // same relative spot.
        fun save(x: Float, y: Float) { val f = SmartBadge.toFrac(x, y, w, h, maxW, maxH); prefs.edit().putFloat("smart_badge_x", f.first).putFloat("smart_badge_y", f.second).apply() }
        SmartBadgeChip(
            url, reel, app, incognito,
            modifier = Modifier
                .offset { IntOffset(p.first.toInt(), p.second.toInt()) }
                .onSizeChanged { sz = it }
                .alpha(if (pos == null) 0f else 1f)
                .pointerInput(maxW, maxH, w, h) {
                    // Each drag delta is added to the current position and clamped at once. On
                    // release, if inZone reports the badge centre, the badge is hidden instead of
                    // saved; a cancel ends the drag without saving. The keys restart the detector
                    // when sizes change, so the handler sees fresh w, h and bounds.
                    detectDragGestures(
                        onDragStart = { dragging = true },
                        onDragEnd = { dragging = false; pos?.let { qp -> if (FloatDismiss.inZone(qp.first + w / 2, qp.second + h / 2, maxW, maxH)) FloatDismiss.hide("smart") else save(qp.first, qp.second) } },
                        onDragCancel = { dragging = false },
                    ) { change, drag -> change.consume(); val cur = pos ?: p; pos = FloatingTools.clamp(cur.first + drag.x, cur.second + drag.y, w, h, maxW, maxH) }
                },
            onLongReset = { prefs.edit().remove("smart_badge_x").remove("smart_badge_y").apply(); pos = SmartBadge.defaultPos(w, h, maxW, maxH, density) },
            panelEnd = SmartBadge.openLeft(p.first, w, maxW),
            panelUp = SmartBadge.openUp(p.second, h, maxH),
        )
        // Passes whether the target should show, only while dragging and FloatDismiss.near holds,
        // and whether the badge centre is currently in its zone.
        FloatDismiss.Target(this, dragging && FloatDismiss.near(p.second + h / 2, maxH), FloatDismiss.inZone(p.first + w / 2, p.second + h / 2, maxW, maxH))
    }
}

@Composable
fun SmartBadgeChip(
    url: String?, reel: Boolean, app: Boolean, incognito: Boolean,
    modifier: Modifier = Modifier,
    onLongReset: (() -> Unit)? = null,
    panelEnd: Boolean = true, panelUp: Boolean = false,
) {
    val ctx = LocalContext.current
    // Observed as Compose state, so the counts redraw when Shield's active stats change.
    val stats by Shield.activeStats.collectAsState()
    var open by remember { mutableStateOf(false) }
    // The one blocked figure shown on the badge sums ads, trackers and blocked resources.
    val blocked = stats.ads + stats.trackers + stats.blockedResources
    val hidden = HidePresence.active(incognito)
    val panelAlign = if (panelEnd) Alignment.End else Alignment.Start

    Column(
        modifier
            .shadow(6.dp, RoundedCornerShape(18.dp),
                ambientColor = Color(0x5512A4B4), spotColor = Color(0x5512A4B4))
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(listOf(
                Color(0xE6FFFFFF), Color(0xCCDDF4F8))))
            .border(1.dp, Brush.verticalGradient(listOf(
                Color(0xFFFFFFFF), Color(0x9912A4B4))),
                RoundedCornerShape(18.dp))
            .combinedClickable(onClick = { open = !open }, onLongClick = onLongReset)
            .padding(horizontal = 9.dp, vertical = 4.dp)
            .testTag("smart_badge"),
        horizontalAlignment = panelAlign,
    ) {
        // The glyph row goes first when the panel opens downward and last when it opens upward, so
        // the status lines always grow away from the glyphs.
        if (!panelUp) BadgeGlyphs(blocked, hidden)
        // Tapping the badge shows a small panel with the page's SMART status + automation counts.
        if (open) {
            // Remembered inside the open branch, so it is recomputed on each opening and when url
            // changes. It sums recent entries across five SmartHabits keys, and any failure reads
            // as 0.
            val intel = remember(url) {
                try {
                    var n = 0
                    for (k in listOf("lang", "dl_folder", "tor", "mail", "drop")) n += SmartHabits.recent(ctx, k).size
                    n
                } catch (_: Throwable) { 0 }
            }
            val page = SmartBadge.detect(url, reel, app)
            // Each line is built in English and passed through AppLang.t before display.
            for (line in SmartBadge.lines(page, intel, blocked, stats.thirdPartyHosts.size, hidden)) Text(AppLang.t(line), color = Color(0xFF0A1F3D), fontSize = 11.sp)
        }
        if (panelUp) BadgeGlyphs(blocked, hidden)
    }
}

// Wand / history / shield icons, followed by the blocked count and a dot while presence hiding is active.
@Composable
private fun BadgeGlyphs(blocked: Int, hidden: Boolean) {
    // The icons have no content description, so accessibility services announce only the count and
    // dot texts.
    Row(Modifier.testTag("smart_badge_glyphs"), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        for (g in listOf(R.drawable.ri_wand, R.drawable.ri_history, R.drawable.ri_shield))
            androidx.compose.foundation.Image(painter = androidx.compose.ui.res.painterResource(g), contentDescription = null,
                modifier = Modifier.padding(horizontal = 1.dp).size(18.dp))
        if (blocked > 0) Text(" $blocked", color = Color(0xFF0F6F7A), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        if (hidden) Text(" ·", color = Color(0xFF0F6F7A), fontSize = 11.sp)
    }
}
