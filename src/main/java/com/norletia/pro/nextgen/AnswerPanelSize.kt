package com.norletia.pro.nextgen

import kotlin.math.abs

/**
 * Answer-panel snap points — pure so the drag maths is unit-testable.
 *
 * Snap points are fractions of the full-screen height the panel can be
 * dragged between.
 */
object AnswerPanelSize {
    const val SMALL  = 0.34f
    const val HALF   = 0.58f
    const val FULL   = 0.94f

    /**
     * On release: snap to the *nearest* point, but if the fling is fast the
     * direction wins — a quick upward flick goes to the next point above,
     * a quick downward one to the next point below.
     * [frac] = panel fraction of screen height; [velocityUp] = px/s upward.
     */
    fun snap(frac: Float, velocityUp: Float = 0f): Float {
        val points = listOf(SMALL, HALF, FULL)
        // A point less than 0.02 above is skipped, so a fast upward flick from 0.57 goes to FULL
        // rather than HALF; with no point above, it stays at FULL.
        if (velocityUp > 1200f) return points.firstOrNull { it > frac + 0.02f } ?: FULL
        if (velocityUp < -1200f) return points.lastOrNull { it < frac - 0.02f } ?: SMALL
        return points.minBy { abs(it - frac) }
    }
}
