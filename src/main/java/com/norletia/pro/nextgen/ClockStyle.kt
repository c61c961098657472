package com.norletia.pro.nextgen

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Picks the clock's front digit colour by contrast: the darkest of the given
 * tones when it contrasts enough with the background, otherwise white.
 *
 * Pure (no Android types) so it's unit-testable without a device.
 */
object ClockStyle {

    /** Pure white front digits. */
    const val WHITE = 0xFFFFFFFF.toInt()

    /** Mid image tone assumed behind the clock when a photo is set. */
    const val IMAGE_MID = 0xFF808080.toInt()

    /** The scrim colour painted across the clock row when a photo is loaded. */
    const val SCRIM_AT_CLOCK = 0xA90A1F3D.toInt()

    /** Minimum contrast ratio the darkest tone must reach to be used. */
    const val MIN_CONTRAST = 3.0

    /** WCAG 2.x relative luminance of one 8-bit channel, linearized. */
    private fun linearize(c: Int): Double {
        val s = c / 255.0
        // Below 0.03928 the sRGB curve is linear and above it the 2.4 power applies; 255 maps to
        // 1.0 and 0 maps to 0.
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance of an opaque ARGB colour (0..1). */
    fun luminance(argb: Int): Double {
        val r = linearize((argb shr 16) and 0xff)
        val g = linearize((argb shr 8) and 0xff)
        val b = linearize(argb and 0xff)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio between two opaque colours (1..21). */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = max(la, lb)
        val lo = min(la, lb)
        // The 0.05 offset keeps black from dividing by zero; white on black gives 1.05/0.05 = 21,
        // and equal colours give 1.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** One output channel of a source-over alpha composite (src OVER dst). */
    private fun overChannel(src: Int, alpha: Double, dst: Int, shift: Int): Int {
        val s = (src shr shift) and 0xff
        val d = (dst shr shift) and 0xff
        // Truncates rather than rounds; s=255, d=0 at alpha 0.5 gives 127.
        return (s * alpha + d * (1 - alpha)).toInt().coerceIn(0, 255)
    }

    /** Source-over alpha compositing: [fg] (its own alpha byte) over opaque [bg]. */
    fun over(fg: Int, bg: Int): Int {
        // ushr keeps the alpha byte unsigned; the scrim's 0xA9 gives about 0.66.
        val a = ((fg ushr 24) and 0xff) / 255.0
        val r = overChannel(fg, a, bg, 16)
        val g = overChannel(fg, a, bg, 8)
        val b = overChannel(fg, a, bg, 0)
        return (0xff shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** The darkest stop in a colour list by luminance; ties keep the first. */
    fun darkest(tones: List<Int>): Int =
        tones.minByOrNull { luminance(it or 0xff000000.toInt()) }?.or(0xff000000.toInt())
            ?: 0xFF0A1F3D.toInt()

    /**
     * The opaque colour behind the clock: the scrim over the mid image tone when
     * a photo is set, else the gradient's mid stop at 0x4d alpha over its top stop.
     */
    fun backgroundBehind(gradientTop: Int, gradientMid: Int, hasImage: Boolean): Int =
        if (hasImage) over(SCRIM_AT_CLOCK, IMAGE_MID)
        else over((gradientMid and 0xffffff) or 0x4d000000, gradientTop or 0xff000000.toInt())

    /**
     * digits is always opaque; contrast is the ratio that digits reach against the background.
     */
    data class Choice(val digits: Int, val white: Boolean, val contrast: Double)

    /**
     * [tones] = candidate digit colours; [background] = the colour the digits
     * sit on, which each candidate is measured against.
     * Pick the darkest tone when it contrasts enough, otherwise white.
     */
    fun choose(tones: List<Int>, background: Int): Choice {
        // darkest forces full alpha, and an empty list falls back to 0xFF0A1F3D.
        val dark = darkest(tones)
        val c = contrast(dark, background)
        if (c >= MIN_CONTRAST) return Choice(dark, false, c)
        // White is returned even when it also falls below 3.0; contrast records its real ratio.
        return Choice(WHITE, true, contrast(WHITE, background))
    }
}
