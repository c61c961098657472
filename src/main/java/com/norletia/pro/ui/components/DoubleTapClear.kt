package com.norletia.pro.ui.components

/**
 * Double-tap-to-clear detector: a second DOWN counts as a double-tap
 * only when it lands inside [WINDOW_MS] / [SLOP_PX] of the previous UP.
 */
object DoubleTapClear {
    /** Max gap (ms) between two taps for intent to count as a double. */
    const val WINDOW_MS = 320L

    /** Max pointer travel (px) between the two taps. */
    const val SLOP_PX = 40f

    /**
     * Pure double-tap predicate: a DOWN at [downMs] located ([dx],[dy])
     * from the previous UP at [prevUpMs] completes a double-tap iff it
     * arrives within [WINDOW_MS] AND within [SLOP_PX]. Returns false
     * when [prevUpMs] is 0 (no priming UP yet).
     */
    fun isDouble(prevUpMs: Long, downMs: Long, dx: Float, dy: Float): Boolean =
        prevUpMs > 0 &&
                (downMs - prevUpMs) in 0..WINDOW_MS &&
                (dx * dx + dy * dy) <= SLOP_PX * SLOP_PX
}
