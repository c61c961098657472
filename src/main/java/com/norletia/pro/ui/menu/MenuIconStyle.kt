/*
 * Gives each menu label a two-stop icon gradient, measures white-text contrast against it, and
 * supplies time-driven sway and shimmer offsets for animating icons. gradient() looks up GRADIENTS
 * first and, on a miss, derives two HSV colours from the label's hash, so the same label always
 * gets the same colours. readable() builds on gradient() and contrastWithWhite(). The motion
 * helpers are pure functions of time or progress plus an icon index or column. reducedMotion()
 * reads the shared forceReduced override before asking the system animator setting.
 */
package com.norletia.pro.ui.menu

import android.animation.ValueAnimator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.PI
import kotlin.math.sin

/**
 * Per-label two-stop icon gradients. Labels not listed fall back to a gradient derived from
 * the label's hash code.
 */
object MenuIconStyle {

    /** Whether [label] has a listed gradient in [GRADIENTS]. */
    fun has(label: String): Boolean = label in GRADIENTS

    /**
     * Returns the listed stops when the label is a key of GRADIENTS; otherwise it computes a hue
     * from the label, so unlisted labels still get stable colours.
     */
    fun gradient(label: String): Pair<Color, Color> {
        // Table values are packed ARGB longs, and Color(Long) unpacks them into Compose colours.
        GRADIENTS[label]?.let { return Color(it.first) to Color(it.second) }
        // hashCode() can be negative, and Kotlin's % keeps the dividend's sign, so 360 is added
        // before a second modulo to land in 0..359. For example, a hash of -725 gives -5, then
        // 355.
        val h = (label.hashCode() % 360 + 360) % 360
        // The end stop shifts the hue by 40 degrees, wrapping past 360 (340 becomes 20). It also
        // has higher saturation and lower value, so it comes out darker than the start stop.
        return Color.hsv(h.toFloat(), 0.75f, 0.95f) to Color.hsv(((h + 40) % 360).toFloat(), 0.85f, 0.65f)
    }

    /**
     * Divides white's relative luminance (1.0) plus 0.05 by the colour's luminance plus 0.05. The
     * result runs from 1 for white to 21 for black.
     */
    fun contrastWithWhite(c: Color): Double =
        1.05 / (c.luminance() + 0.05)

    /**
     * True when white drawn over the gradient's midpoint colour reaches a ratio of at least 2.0.
     */
    fun readable(label: String): Boolean {
        // Goes through gradient(), so labels found in the table and hashed labels are judged the
        // same way.
        val (s, e) = gradient(label)
        // The midpoint averages the two stops channel by channel. A ratio of 2.0 or more means
        // that midpoint's luminance is at most 0.475, since 1.05 / 2 - 0.05 = 0.475.
        return contrastWithWhite(
            Color((s.red + e.red) / 2f, (s.green + e.green) / 2f, (s.blue + e.blue) / 2f)
        ) >= 2.0
    }

    // ── icon motion (slow-wave sway + shimmer) ────────────
    // Gentle sway: a rotation on a ~5.5 s period and a horizontal drift on a ~7.3 s period,
    // phase-shifted per icon index so neighbouring icons don't move in lockstep.
    fun sway(t: Float, index: Int): Pair<Float, Float> {
        // Each step in index shifts the wave by 0.77 radians, so icon 1 trails icon 0 by about an
        // eighth of a cycle.
        val phase = index * 0.77f
        // Dividing t by 5.5 and multiplying by 2π completes one cycle every 5.5 units of t. At t =
        // 1.375 with index 0, sin(π/2) = 1, giving the full 12 degrees.
        val rot = sin((t / 5.5f) * 2f * PI.toFloat() + phase) * 12f                    // ±12° max
        // Scaling the phase by 1.3 gives each icon a different offset for drift than for rotation.
        // Combined with the different period, this keeps the two motions from lining up.
        val dx = sin((t / 7.3f) * 2f * PI.toFloat() + phase * 1.3f) * 6f               // ±6 px max
        return rot to dx
    }

    /** Overrides the reduced-motion check when non-null; null ⇒ defer to the system animator flag. */
    @JvmStatic
    var forceReduced: Boolean? = null

    /** Shimmer band position for progress [p], offset per [column]. */
    fun shimmer(p: Float, column: Int): Float = (p * 1.8f - column * 0.12f) * 1.6f - 0.4f

    /** Reduced motion is on when the system has animators disabled. */
    fun reducedMotion(): Boolean = forceReduced ?: try {
        // Reached only when forceReduced is null. If the platform call throws, motion is treated
        // as enabled (false).
        !ValueAnimator.areAnimatorsEnabled()
    } catch (t: Throwable) { false }

    /**
     * linkedMapOf keeps insertion order, and lookups match the exact, case-sensitive key. Keys
     * with the "home:" prefix are separate from the bare labels, so "home:Search" and "Search"
     * each have their own gradient.
     */
    val GRADIENTS: Map<String, Pair<Long, Long>> = linkedMapOf(
        "History" to (0xFF14B8A6L to 0xFF2563EBL),
        "Bookmarks" to (0xFFFACC15L to 0xFFD97706L),
        "Downloads" to (0xFF22C55EL to 0xFF15803DL),
        "NorleTia Music Pro" to (0xFFEC4899L to 0xFF7C3AEDL),
        "Ask NorleTia" to (0xFF22D3EEL to 0xFFA855F7L),
        "Search" to (0xFF3B82F6L to 0xFF1D4ED8L),
        "Shop" to (0xFFFB923CL to 0xFFEC4899L),
        "Research" to (0xFF0EA5E9L to 0xFF6366F1L),
        "Home layout" to (0xFF8B5CF6L to 0xFF0EA5E9L),
        "Calculator" to (0xFFF59E0BL to 0xFFB45309L),
        "Pro tools" to (0xFF64748BL to 0xFF1E293BL),
        "Cast" to (0xFF6366F1L to 0xFF3730A3L),
        "Data Saver" to (0xFF34D399L to 0xFF0D9488L),
        "Privacy" to (0xFF10B981L to 0xFF1E3A8AL),
        "Auto habits" to (0xFFF59E0BL to 0xFF7C3AEDL),
        "Mini Apps" to (0xFFF472B6L to 0xFF8B5CF6L),
        "Media" to (0xFFF43F5EL to 0xFF9F1239L),
        "Track price" to (0xFF84CC16L to 0xFF16A34AL),
        "Voice command" to (0xFFF97316L to 0xFFDC2626L),
        "Save all images" to (0xFF06B6D4L to 0xFF0E7490L),
        "Full screen" to (0xFF475569L to 0xFF0F172AL),
        "Virtual mouse" to (0xFFA78BFAL to 0xFF6D28D9L),
        "Mouse off" to (0xFF9CA3AFL to 0xFF4B5563L),
        "Read aloud" to (0xFFFB7185L to 0xFFBE185DL),
        "Text to Speech" to (0xFFE879F9L to 0xFF9333EAL),
        "Add current page" to (0xFF4ADE80L to 0xFF0891B2L),
        "Share URL" to (0xFF38BDF8L to 0xFF0369A1L),
        "Find in page" to (0xFF60A5FAL to 0xFF7C3AEDL),
        "Translate page" to (0xFF2DD4BFL to 0xFF4F46E5L),
        "Save page" to (0xFF0D9488L to 0xFF065F46L),
        "Print / PDF" to (0xFFEF4444L to 0xFF7F1D1DL),
        "Saved pages" to (0xFF14B8A6L to 0xFF0F766EL),
        "DNS" to (0xFF0284C7L to 0xFF312E81L),
        "Shield / Ad blocker" to (0xFFF87171L to 0xFFB91C1CL),
        "VPN" to (0xFF22C55EL to 0xFF1E40AFL),
        "Safe mode" to (0xFF4ADE80L to 0xFF166534L),
        "Live TV" to (0xFFF43F5EL to 0xFF7E22CEL),
        "Radio" to (0xFFFB923CL to 0xFFB45309L),
        "Block area" to (0xFFDC2626L to 0xFF581C87L),
        "Mobile / Desktop" to (0xFF3B82F6L to 0xFF0F766EL),
        "Drop files" to (0xFF0891B2L to 0xFF4338CAL),
        "Temp mail" to (0xFFFDBA74L to 0xFFC2410CL),
        "Container tab" to (0xFF93C5FDL to 0xFF1D4ED8L),
        "Tor tab" to (0xFF7E22CEL to 0xFF1E1B4BL),
        "Tor Incognito" to (0xFF6D28D9L to 0xFF111827L),
        "Torrent tab" to (0xFF16A34AL to 0xFF134E4AL),
        "Screenshot" to (0xFFA855F7L to 0xFFDB2777L),
        "Screen filter" to (0xFFF59E0BL to 0xFF9A3412L),
        "Brightness" to (0xFFFACC15L to 0xFFC2410CL),
        "Text size" to (0xFF818CF8L to 0xFF4338CAL),
        "Zoom in" to (0xFF2DD4BFL to 0xFF2563EBL),
        "Zoom" to (0xFF2DD4BFL to 0xFF2563EBL),
        "NorleTia DeSco" to (0xFF7C3AEDL to 0xFF0EA5E9L),
        "AviAndo" to (0xFF22C55EL to 0xFF0E7490L),
        "Premium 10" to (0xFFF59E0BL to 0xFFDB2777L),
        "Zoom out" to (0xFF67E8F9L to 0xFF0E7490L),
        "Reset zoom" to (0xFF94A3B8L to 0xFF334155L),
        "One-handed mode" to (0xFFF472B6L to 0xFFE11D48L),
        "Page source" to (0xFF22D3EEL to 0xFF0F172AL),
        "Memo" to (0xFFEAB308L to 0xFF92400EL),
        "Clear data" to (0xFFFB7185L to 0xFF991B1BL),
        "Refresh" to (0xFF38BDF8L to 0xFF2563EBL),
        "Privacy shield" to (0xFFF87171L to 0xFF9F1239L),
        "Tabs" to (0xFFA78BFAL to 0xFF4F46E5L),
        "Settings" to (0xFF94A3B8L to 0xFF475569L),
        "Private tab" to (0xFF6B7280L to 0xFF111827L),
        "Night mode" to (0xFF6366F1L to 0xFF1E1B4BL),
        "Downloads bar" to (0xFF4ADE80L to 0xFF047857L),
        "Media bar" to (0xFFFB7185L to 0xFF9D174DL),
        "Close app" to (0xFFEF4444L to 0xFF450A0AL),
        // Entries keyed with the "home:" prefix
        "home:RESEARCH" to (0xFF22D3EEL to 0xFF7C3AEDL),
        "home:SHOPPING" to (0xFFFB923CL to 0xFFDB2777L),
        "home:DOWNLOADS" to (0xFF34D399L to 0xFF047857L),
        "home:CAST" to (0xFF818CF8L to 0xFF3730A3L),
        "home:LIVE_TV" to (0xFFF43F5EL to 0xFF7E22CEL),
        "home:SEARCH" to (0xFF60A5FAL to 0xFF1D4ED8L),
        "home:VOICE" to (0xFF2DD4BFL to 0xFF0F766EL),
        "home:NEW_TAB" to (0xFF38BDF8L to 0xFF0369A1L),
        "home:INCOGNITO" to (0xFF64748BL to 0xFF0F172AL),
        "home:HISTORY" to (0xFF14B8A6L to 0xFF1E40AFL),
        "home:BOOKMARKS" to (0xFFEAB308L to 0xFFB45309L),
        "home:CALCULATOR" to (0xFFF59E0BL to 0xFFC2410CL),
        "home:MEDIA_DETECTOR" to (0xFFE879F9L to 0xFF9333EAL),
        "home:SHIELD" to (0xFFF87171L to 0xFFB91C1CL),
        "home:RADIO" to (0xFFA3E635L to 0xFF3F6212L),
        "home:EDIT" to (0xFF94A3B8L to 0xFF334155L),
        "home:Search" to (0xFF3B82F6L to 0xFF1E3A8AL),
        "home:NorleTia Music Pro" to (0xFFF472B6L to 0xFF6D28D9L),
        "home:OTT" to (0xFFE50914L to 0xFF1F80E0L),
        "home:3D Scan" to (0xFF22D3EEL to 0xFF7C3AEDL),
        "NXT 3D Gallery" to (0xFF38BDF8L to 0xFF9333EAL)
    )
}
