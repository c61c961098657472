package com.norletia.pro.browser

import kotlin.math.ceil
import kotlin.math.min

/**
 * Pure helpers for lifting page content above a bottom bar.
 */
object PageLift {
    /** Bar height in physical px → CSS px, rounded up; 0 for non-positive input. */
    fun cssPx(barPx: Int, density: Float): Int =
        if (barPx <= 0 || density <= 0f) 0 else ceil(barPx / density).toInt()

    /**
     * How far a field whose bottom is at [bottom] in a view of height [h] must be lifted
     * to clear a bar of height [bar]; never more than the bar itself, 0 = no lift.
     */
    fun liftFor(bottom: Float, h: Float, bar: Int): Float {
        // This is the height above the bar. Example: h=800, bar=100, bottom=750 gives a lift of
        // 50, and bottom=950 is capped at 100.
        val headerH = h - bar
        // Field already above the bar → nothing to lift.
        if (bar <= 0 || bottom <= headerH) return 0f
        return min(bar.toFloat(), bottom - headerH)
    }
}
