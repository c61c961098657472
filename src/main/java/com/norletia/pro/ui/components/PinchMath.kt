package com.norletia.pro.ui.components

import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Pure math for pinch gestures, kept free of Compose so it can be unit tested.
 */
object PinchMath {

    /**
     * Two-finger spread per axis. Each span is clamped to at least [floor] so a
     * degenerate (crossed, duplicate or near-zero) pointer span can't produce an
     * extreme ratio.
     * @param floor the smallest span treated as real (px).
     */
    fun spread(ax: Float, ay: Float, bx: Float, by: Float, floor: Float = 40f): Pair<Float, Float> =
        Pair(abs(ax - bx).coerceAtLeast(floor), abs(ay - by).coerceAtLeast(floor))

    /**
     * Dominant-axis spread → new scale for a docked tool.
     * Uses the ratio of the axis that changed most (X on ties), clamped to
     * [min]..[max] and, when [basePx] is positive, to the scale at which the
     * tool would span [hostW].
     */
    fun toolScale(cur: Float, sx: Float, sy: Float, basePx: Float, hostW: Float,
                  min: Float = 0.6f, max: Float = 1.8f): Float {
        // The axis whose ratio strays furthest from 1 wins, e.g. sx 1.3 and sy 0.9 give 1.3.
        val ratio = if (abs(sx - 1f) >= abs(sy - 1f)) sx else sy
        // Raising cap to min keeps the upper bound from falling below min, which would make
        // coerceIn throw; hostW 300 with basePx 600 gives 0.5, raised to 0.6.
        val cap = if (basePx > 0f) (hostW / basePx).coerceAtLeast(min) else max
        return (cur * ratio).coerceIn(min, min(max, cap))
    }
}
