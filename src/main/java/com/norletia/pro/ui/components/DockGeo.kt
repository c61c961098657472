package com.norletia.pro.ui.components

object DockGeo {
    /** Minimum dock height in pixels. */
    const val MIN_H = 180f

    /** Initial dock height: a positive [savedShare] wins over [hShare]. */
    fun initialHeight(totalHeight: Float, hShare: Float, savedShare: Float): Float {
        val share = if (savedShare > 0f) savedShare else hShare
        // The lower bound drops to totalHeight below MIN_H so coerceIn never gets min above max;
        // total 100 gives 100.
        return (share * totalHeight).coerceIn(minOf(MIN_H, totalHeight), totalHeight.coerceAtLeast(1f))
    }

    /** Clamped height after a pinch [sy] step. */
    fun pinch(h: Float, sy: Float, totalHeight: Float): Float =
        (h * sy).coerceIn(minOf(MIN_H, totalHeight), totalHeight.coerceAtLeast(1f))
}
