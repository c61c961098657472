package com.norletia.pro.ui.glass

import androidx.compose.ui.graphics.Color

/**
 * Gradient colour pairs for glass icons, grouped into sky, coral and amber families.
 */
object GlassPalette {

    // ── Sky · blue / teal family ─────────────────────────────────────────────
    val SkyTop       = Color(0xFF8FDBFA)
    /**
     * Default pair for anything matching neither keyword set.
     */
    val TealBottom   = Color(0xFF1FB3C6)

    // ── Coral · warm reds ────────────────────────────────────────────────────
    val CoralTop     = Color(0xFFFFA392)
    val CoralBottom  = Color(0xFFE5483F)

    // ── Amber · yellows / golds ──────────────────────────────────────────────
    val AmberTop     = Color(0xFFFFDB7A)
    val AmberBottom  = Color(0xFFF29A0C)

    // ── Translucent shadow (alpha 0x4D) ──────────────────────────────────────
    val Shadow = Color(0x4D5C7491)

    // ── Category keyword sets ────────────────────────────────────────────────
    private val coral = listOf("home", "favorite", "heart", "close", "cancel",
        "delete", "bug", "power", "pdf", "record", "stop", "pause")
    private val amber = listOf("notification", "bell", "key", "star", "folder", "lock")

    /** (highlightTop, depthBottom) gradient pair for the given icon name + label. */
    fun pair(name: String?, label: String = ""): Pair<Color, Color> {
        // A null name becomes empty and can then match only through the label.
        val n = (name ?: "").lowercase(); val l = label.lowercase()
        // A keyword matches anywhere in the name, or at a word start in the label.
        fun has(list: List<String>) = list.any(n::contains) ||
            (l.isNotEmpty() && list.any { Regex("\\b$it").containsMatchIn(l) })
        return when {
            // Coral is tested before amber, so a name matching both sets gets coral. Names
            // containing "closedcaption" would match "close" and fall through to the next checks
            // instead; labels are not checked for it.
            has(coral) && !n.contains("closedcaption") -> CoralTop to CoralBottom
            has(amber)                                 -> AmberTop to AmberBottom
            else -> SkyTop to TealBottom
        }
    }
}
