package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * A style built from two base colours, given as 0xFFRRGGBB, and a set of glyphs.
 *
 * @param glyphs  the style's word-icon vocabulary.
 */
data class WorldStyle(
    val id: String,
    val name: String,
    val primaryRgb: Long,
    val neonRgb: Long,
    val glyphs: List<String>
) {
    /**
     * The alpha byte comes from the Long, so a value without 0xFF on top is not opaque.
     */
    val primary: Color
        get() = Color(primaryRgb)

    val neon: Color
        get() = Color(neonRgb)

    /** Palette shaded from [primary] and [neon], built on first use. */
    val palette: TrendingPalette by lazy {
        val p = primary
        val n = neon
        // Each fraction is how far the colour moves toward white, black or the other base.
        curated(
            "ws_" + id,
            name,
            "style",
            false,
            name,
            lerp(p, Color.White, 0.86f),
            lerp(p, Color.White, 0.74f),
            lerp(p, Color.White, 0.6f),
            lerp(p, Color.Black, 0.1f),
            lerp(n, p, 0.5f),
            lerp(p, Color.Black, 0.45f),
            lerp(p, Color.White, 0.3f),
            lerp(n, Color.White, 0.5f)
        )
    }

    /** Texture chosen from the style id's hash. */
    val texture: GlassTexture
        get() = GlassTexture.values()[(id.hashCode() and 0x7fffffff) % GlassTexture.values().size]

    /** Pick this style's icon for a word on its trending tile. */
    fun glyphFor(label: String): String {
        // Lowercasing makes the same word pick the same glyph whatever its case.
        val l = label.lowercase()
        // A label starting with a slot key uses that slot; any other label is placed by its hash.
        val slot = WorldStyles.slots.entries.firstOrNull { l.startsWith(it.key) }?.value
            ?: (l.hashCode() and 0x7fffffff) % glyphs.size
        // A slot key may map past the end of glyphs, so the index wraps; an empty glyphs list
        // throws ArithmeticException here.
        return glyphs[slot % glyphs.size]
    }
}
