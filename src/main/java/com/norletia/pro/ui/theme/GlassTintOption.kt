/*
 * Lists the selectable glass tints, each pairing a label with an opaque ARGB colour and an overlay
 * alpha.
 */
package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color

enum class GlassTintOption(val label: String, val rgb: Long, val alpha: Float) {
    CLEAR("Clear",       0xFFFFFFFFL, 0f),
    SMOKE("Smoke",       0xFF7E8792L, 0.22f),
    FROST("Frost white", 0xFFFFFFFFL, 0.12f),
    BLUE("Light blue",  0xFF7FA8FFL, 0.15f),
    LAVENDER("Lavender",0xFFB49CFFL, 0.15f),
    GREEN("Light green",0xFF6EE7A8L, 0.15f),
    TEAL("Teal",         0xFF3FD6D0L, 0.14f),
    PINK("Light pink",   0xFFFF8FC8L, 0.14f),
    AMBER("Amber",       0xFFFFC266L, 0.14f),
    NIGHT("Dark night",  0xFF0A0F1CL, 0.30f);
    /**
     * A zero alpha, as on CLEAR, yields Color.Transparent; otherwise the alpha replaces the
     * colour's own, so SMOKE becomes its grey at 0.22.
     */
    val color: Color get() = if (alpha == 0f) Color.Transparent else Color(rgb).copy(alpha = alpha)
}
