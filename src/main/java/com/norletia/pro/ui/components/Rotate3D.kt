package com.norletia.pro.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2
import kotlin.math.max

/** Shared helpers for drag/twist-driven 3D rotation. */
object Rotate3D {
    /** Key of the layer currently driving rotation, or null = unclaimed. */
    var active by mutableStateOf<Any?>(null)

    /** Outcome of assessing a drag. */
    enum class Claim {
        /** not moved past slop yet. */
        WAIT,
        /** cross-axis dominant: rotate. */
        ROTATE,
        /** leave the motion to the scroll. */
        SCROLL,
    }

    /** Decide who owns a drag. [d] is the cumulative pan from touch-down.
     *  ROTATE only when the cross-scroll axis exceeds 1.6× the scroll axis;
     *  anything else scrolls. */
    fun claim(d: Offset, scrollVertical: Boolean, slop: Float = SLOP): Claim {
        val along = if (scrollVertical) kotlin.math.abs(d.y) else kotlin.math.abs(d.x)
        val cross = if (scrollVertical) kotlin.math.abs(d.x) else kotlin.math.abs(d.y)
        // Movement under slop on both axes (18 px by default) stays WAIT.
        if (max(along, cross) < slop) return Claim.WAIT        // not moved yet
        // For a vertical scroll, along 20 and cross 33 gives ROTATE because 33 > 32. Diagonals and
        // ties scroll.
        return if (cross > along * 1.6f) Claim.ROTATE else Claim.SCROLL
    }

    /** Drag (x,y px) → (rotationXdeg, rotationYdeg): vertical drag → X,
     *  horizontal drag → Y. */
    fun dragToDeg(d: Offset): Pair<Float, Float> = (-d.y * DEG_PER_PX) to (d.x * DEG_PER_PX)

    /** Two-finger twist → change in angle (degrees) between the two pointer pairs. */
    fun twist(a0: Offset, b0: Offset, a1: Offset, b1: Offset): Float {
        val prev = atan2(b0.y - a0.y, b0.x - a0.x)
        val curr = atan2(b1.y - a1.y, b1.x - a1.x)
        // The raw difference can cross the seam: 170° to -170° gives -340, which unwraps to 20.
        var d = Math.toDegrees((curr - prev).toDouble()).toFloat()
        // unwrap across the ±180 seam so a continuous spin stays continuous.
        while (d > 180f) d -= 360f
        while (d < -180f) d += 360f
        return d
    }

    /**
     * A 100 px drag turns 45 degrees.
     */
    const val DEG_PER_PX = 0.45f
    const val SLOP = 18f
}
