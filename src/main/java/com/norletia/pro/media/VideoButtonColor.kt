package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf

/**
 * One customizable colour for the in-video overlay buttons, changeable from a
 * palette. Icon contrast against a custom shade uses the WCAG luminance rule.
 * The selected colour persists to SharedPreferences and is exposed as Compose
 * state so the buttons recolour the moment it changes.
 */
object VideoButtonColor {
    private const val PREFS = "norletia_ui"
    private const val KEY = "video_btn_color"
    /** Default (unset) overlay-button colour. */
    const val DEFAULT: Long = 0L

    /** Colour swatches offered by the palette. */
    val PRESETS = listOf(
        0xFFE53935L,  // red
        0xFFFB8C00L,  // orange
        0xFFFDD835L,  // yellow
        0xFF43A047L,  // green
        0xFF00ACC1L,  // cyan
        0xFF1E88E5L,  // blue
        0xFF3949ABL,  // indigo
        0xFF8E24AAL,  // purple
        0xFFD81B60L,  // pink
        0xFF6D4C41L,  // brown
        0xFF212121L,  // dark grey
        0xFFFFFFFFL,  // white
    )

    private var loaded = false
    private val colorState = mutableLongStateOf(DEFAULT)

    /** Current overlay-button colour, backed by Compose state. */
    val color: Long get() = colorState.longValue

    /** Reads the saved colour once. */
    fun load(ctx: Context) {
        if (loaded) return
        // Set before reading, so a failed read is not retried and the colour stays DEFAULT.
        loaded = true
        colorState.longValue = try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY, DEFAULT)
        } catch (_: Throwable) { DEFAULT }
    }

    /** Applies + persists a chosen colour. */
    fun set(ctx: Context, argb: Long) {
        // State changes before the write, so buttons recolour even if persisting fails.
        colorState.longValue = argb
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY, argb).apply()
        } catch (_: Throwable) {}
    }

    /** WCAG relative luminance of a 0xAARRGGBB colour, 0 (black) … 1 (white). */
    fun luminance(argb: Long): Double {
        fun ch(c: Long): Double {
            // Scales the channel to 0..1, then linearises it from sRGB.
            val v = (c and 0xFF) / 255.0
            return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        }
        // Alpha bits are ignored; only the low 24 bits count.
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        return 0.2126 * ch(r) + 0.7152 * ch(g) + 0.0722 * ch(argb and 0xFF)
    }

    /** True → use a dark icon on this (light) fill; false → a light icon (white). */
    fun iconIsDark(argb: Long): Boolean {
        val l = luminance(argb)
        // Contrast ratio of the fill against white.
        val lWhite = 1.05 / (l + 0.05)   // vs white
        val lChosen = (l + 0.05) / (luminance(0xFF202328L) + 0.05)   // vs near-black
        // White fill: 1.0 vs about 15.8, so a dark icon. Black fill: 21 vs about 0.75, so a white
        // icon. Ties pick dark.
        return lChosen >= lWhite
    }
}
