/*
 * Recolours any Compose colour to its own hue at fixed saturation and value, so LiveBlend's
 * drifting tints reach the logo at a steady brightness.
 */
package com.norletia.pro.home

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

object LiveHomeTint {
    const val SAT = 0.78f
    const val VAL = 0.92f

    fun vivid(c: Color): Color {
        val hsv = FloatArray(3)
        // Alpha is dropped; each channel is scaled and clamped to 0–255 before packing.
        android.graphics.Color.colorToHSV(
            android.graphics.Color.argb(
                255,
                (c.red * 255f).toInt().coerceIn(0, 255),
                (c.green * 255f).toInt().coerceIn(0, 255),
                (c.blue * 255f).toInt().coerceIn(0, 255)
            ), hsv
        )
        // Keep the hue, force fixed saturation and value.
        return Color(android.graphics.Color.HSVToColor(floatArrayOf(hsv[0], SAT, VAL)))
    }
}
