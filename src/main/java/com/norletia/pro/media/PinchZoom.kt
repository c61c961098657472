package com.norletia.pro.media

/**
 * Pure (Android-free, unit-testable) pinch-zoom math: scale clamped to [MIN]..[MAX] and
 * pan clamped so the zoomed content still covers the layer.
 */
object PinchZoom {

    const val MIN = 1f
    const val MAX = 4f

    data class State(val scale: Float = 1f, val offX: Float = 0f, val offY: Float = 0f) {
        /**
         * Tolerance above 1 so float drift after zooming back out still reads as unzoomed.
         */
        val zoomed: Boolean get() = scale > 1.001f
        /** Zoom as a whole-number percent for the badge (1.00× shows 100%). */
        val percent: Int get() = Math.round(scale * 100f)
    }

    /** Clamp a scale to [[MIN]..[MAX]]. NaN collapses to [MIN] so one bad pinch
     *  delta can never leave the view at a NaN scale. */
    fun clampScale(s: Float): Float = if (s.isNaN()) MIN else s.coerceIn(MIN, MAX)

    /** Max horizontal/vertical pan so the zoomed content still covers the layer (`(scale-1)·len/2`). */
    fun maxOffset(len: Float, scale: Float): Float = ((scale - 1f) * len / 2f).coerceAtLeast(0f)

    /**
     * Apply one pan/zoom delta to [s] within a [w]×[h] layer. The current offset is scaled by
     * `f = newScale/scale` before the new pan delta is added, then clamped to [maxOffset].
     * A NaN or non-positive zoom counts as 1. Dropping to 1× resets the pan.
     */
    fun step(s: State, zoom: Float, panX: Float, panY: Float, w: Float, h: Float): State {
        // Example: scale 2 with zoom 3 gives 6, clamped to 4.
        val ns = clampScale(s.scale * if (zoom.isNaN() || zoom <= 0f) 1f else zoom)
        // Same 1.001 tolerance as zoomed; returning to 1× drops any pan.
        if (ns <= 1.001f) return State(1f, 0f, 0f)
        // Keeps the offset proportional to the scale; offX 50 at 2× going to 4× becomes 100 before
        // the pan is added.
        val f = ns / s.scale
        // Example: w 1000 at 4× allows a pan of ±1500.
        val mx = maxOffset(w, ns); val my = maxOffset(h, ns)
        return State(ns, (s.offX * f + panX).coerceIn(-mx, mx), (s.offY * f + panY).coerceIn(-my, my))
    }

    fun reset(): State = State()
    /** Double-tap threshold (ms): two ≥2-finger taps within this window toggle zoom. */
    const val DOUBLE_TAP_MS = 380L
    /** Max duration (ms) for a ≥2-finger tap (vs a pinch, which is held open much longer). */
    const val TAP_MAX_MS = 260L

    /** True when two ≥2-finger taps fall within [DOUBLE_TAP_MS] → double-tap zoom toggle. */
    fun isDoubleTwoFingerTap(lastTapAt: Long, now: Long): Boolean =
        lastTapAt > 0L && now - lastTapAt in 0L..DOUBLE_TAP_MS

    /** A ≥2-finger tap = the gesture never moved and lasted at most [TAP_MAX_MS]. */
    fun isTwoFingerTap(durationMs: Long, moved: Boolean): Boolean =
        !moved && durationMs in 0L..TAP_MAX_MS

    /** One-finger gestures are allowed only while at most one pointer is down. */
    fun oneFingerGesturesAllowed(pointersDown: Int): Boolean = pointersDown <= 1
}
