package com.norletia.pro.holo

import kotlin.math.abs

object HoloGestures {

    /**
     * Downward fling near 1x zoom and not mid-pinch: vy must exceed both 2200 and 1.6×|vx|.
     */
    fun isCloseSwipe(vx: Float, vy: Float, zoom: Float, scaling: Boolean): Boolean =
        !scaling && zoom <= 1.05f && vy > 2200f && vy > abs(vx) * 1.6f

    /** True when (x, y) lies outside the rect grown by margin on every side. */
    fun isOutside(r: HoloMath.R, x: Float, y: Float, margin: Float = 24f): Boolean =
        x < r.l - margin || x > r.l + r.w + margin ||
            y < r.t - margin || y > r.t + r.h + margin
}
