package com.norletia.pro.holo

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object HoloMath {
    // Pure math helpers. Screen/CSS px have their origin top-left with y down;
    // world space has its origin at the screen center with y up (see [toWorld]).

    // Camera distance for a 40° vertical field of view.
    val CAMERA_Z: Float = (1.0 / tan(Math.toRadians(20.0))).toFloat()

    /**
     * CAMERA_Z uses the 20° half of this angle, giving 1/tan(20°) ≈ 2.75; change both together.
     */
    const val FOV_Y_DEG = 40f
    const val GYRO_DEG = 12.0f       // clamp to this much on physical tilt
    const val MAX_TILT_DEG = 35.0f   // manual/touch tilt clamp
    const val MAX_TEXTURE = 2048     // safe texture size ceiling
    const val MAX_MESH = 512         // subdivision ceiling
    const val FRAME_BUDGET_MS = 16.7f

    data class R(val l: Float, val t: Float, val w: Float, val h: Float) {
        val cx: Float get() = l + w / 2f
        val cy: Float get() = t + h / 2f
        fun contains(x: Float, y: Float): Boolean =
            x in l..(l + w) && y in t..(t + h)
    }

    /**
     * CSS/viewport-px rect → the screen rect shown inside the WebView,
     * scaled by the WebView width over the CSS viewport width.
     */
    fun cssToScreen(
        l: Float, t: Float, w: Float, h: Float,
        viewportCssW: Float, webW: Int, webX: Int, webY: Int,
    ): R {
        // A CSS viewport width of zero or less falls back to scale 1. Example: 400 CSS px in a
        // 1080 px WebView gives s = 2.7.
        val s = if (viewportCssW > 0f) webW.toFloat() / viewportCssW else 1f
        return R(webX + l * s, webY + t * s, w * s, h * s)
    }

    /**
     * Float rect for an image's natural aspect, centered horizontally and
     * placed in the upper-middle of the screen.
     */
    fun floatRect(imgW: Int, imgH: Int, screenW: Int, screenH: Int): R {
        val aspect = if (imgW > 0 && imgH > 0) imgW.toFloat() / imgH.toFloat() else 1f
        val maxW = screenW * 0.86f
        val maxH = screenH * 0.66f
        var w = maxW
        var h = w / aspect
        // Fits the width first, then shrinks to the height cap while keeping the aspect. Example:
        // square image on 1000×1000 gives w = 860, h = 860 > 660, so both become 660.
        if (h > maxH) { h = maxH; w = h * aspect }
        // Vertical center sits at 44% of the screen height.
        return R((screenW - w) / 2f, screenH * 0.44f - h / 2f, w, h)
    }

    /**
     * Screen px → world units with the origin at the screen center, y up and
     * x scaled by the aspect ratio. Returns [x, y].
     */
    fun toWorld(px: Float, py: Float, screenW: Int, screenH: Int): FloatArray {
        // Only y spans [-1, 1]. Example: on 1000×2000, px = 1000 gives x = 1 × 0.5 = 0.5.
        val x = ((px / screenW.toFloat()) * 2f - 1f) * (screenW.toFloat() / screenH.toFloat())
        val y = 1f - (py / screenH.toFloat()) * 2f
        return floatArrayOf(x, y)
    }

    /** Smoothstep of t clamped to [0, 1]. */
    fun smooth(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    fun lerp(a: R, b: R, p: Float): R = R(
        a.l + (b.l - a.l) * p,
        a.t + (b.t - a.t) * p,
        a.w + (b.w - a.w) * p,
        a.h + (b.h - a.h) * p,
    )

    /**
     * Damped spring integrated with sub-stepped semi-implicit Euler; each
     * step's dt is clamped to 50 ms and split into 1/240 s sub-steps.
     */
    class Spring(
        var value: Float,
        var target: Float = value,
        val stiffness: Float = 170f,
        val damping: Float = 19f,
    ) {
        var velocity = 0f

        fun step(dtSec: Float): Float {
            var remaining = dtSec.coerceIn(0f, 0.05f)
            while (remaining > 0f) {
                // Sub-steps keep the stiff spring stable at any frame rate; the 50 ms clamp caps
                // one call at about 12 sub-steps, and a negative dt does nothing.
                val h = minOf(remaining, 1f / 240f)
                val accel = stiffness * (target - value) - damping * velocity
                velocity += accel * h
                value += velocity * h
                remaining -= h
            }
            return value
        }

        // The velocity tolerance is ten times the position tolerance.
        fun settled(eps: Float = 0.002f): Boolean =
            abs(target - value) < eps && abs(velocity) < eps * 10f

        fun snap(v: Float) {
            value = v; target = v; velocity = 0f
        }
    }

    /** Framerate-independent exponential chase. */
    fun approach(cur: Float, target: Float, dtSec: Float, ratePerSec: Float): Float =
        target + (cur - target) * exp(-ratePerSec * dtSec)

    /**
     * Chromatic-aberration strength: |degPerSec| / 600 clamped to [0, 1],
     * scaled by 0.006; 0 when disabled.
     */
    fun chroma(degPerSec: Float, enabled: Boolean): Float =
        if (enabled) ((abs(degPerSec) / 600f).coerceIn(0f, 1f) * 0.006f) else 0f

    /** Auto-rotate orbit offsets (yaw, pitch). */
    fun orbit(tSec: Float): Pair<Float, Float> =
        Pair(sin(tSec * 0.45f) * 22f, cos(tSec * 0.31f) * 9f)

    /**
     * Gyro accumulator: integrate (rad/s -> deg), ease back to neutral when
     * the device holds still (`off * exp(-dt*1.6)`), clamp to ±GYRO_DEG.
     */
    fun gyro(offDeg: Float, radPerSec: Float, dtSec: Float): Float {
        val decayed = offDeg * exp(-1.6f * dtSec)
        // The 1.4 gain means one radian of rotation adds about 80° before the clamp.
        val integrated = decayed + Math.toDegrees((radPerSec * dtSec).toDouble()).toFloat() * 1.4f
        return integrated.coerceIn(-GYRO_DEG, GYRO_DEG)
    }

    fun len(x: Float, y: Float): Float = sqrt(x * x + y * y)

    /** Clamps a tilt to ±max degrees. */
    fun clampTilt(deg: Float, max: Float = MAX_TILT_DEG): Float =
        deg.coerceIn(-max, max)

    /**
     * Tessellation grid: an n×n lattice over [0,1]² (x,y interleaved) and
     * two triangles of indices per cell.
     */
    fun grid(side: Int): Pair<FloatArray, IntArray> {
        // Keeps n at least 2, so n - 1 is never zero in the divisions below, and at most MAX_MESH,
        // so at most 512² vertices.
        val n = side.coerceIn(2, MAX_MESH)
        val uv = FloatArray(n * n * 2)
        var o = 0
        for (y in 0 until n) {
            for (x in 0 until n) {
                uv[o++] = x / (n - 1f)
                uv[o++] = y / (n - 1f)
            }
        }
        val idx = IntArray((n - 1) * (n - 1) * 6)
        var k = 0
        for (y in 0 until n - 1) {
            for (x in 0 until n - 1) {
                val i = y * n + x
                val rt = i + 1
                val dn = i + n
                val dr = dn + 1
                // Each cell is split along its top-right to bottom-left diagonal, and both
                // triangles have the same winding.
                idx[k++] = i; idx[k++] = dn; idx[k++] = rt
                idx[k++] = rt; idx[k++] = dn; idx[k++] = dr
            }
        }
        return uv to idx
    }

    /**
     * Texture size for an image, fitted to the safe ceiling [cap] and the
     * GPU limit [gpuMax] (aspect preserved, each side at least 1).
     */
    fun fitTexture(w: Int, h: Int, cap: Int = MAX_TEXTURE, gpuMax: Int = Int.MAX_VALUE): Pair<Int, Int> {
        val c = minOf(cap, gpuMax).coerceAtLeast(1)
        val longest = maxOf(w, h)
        // Image sizes of zero or less also return here, with each side raised to 1.
        if (longest <= c || longest <= 0) return w.coerceAtLeast(1) to h.coerceAtLeast(1)
        // Example: 4000×3000 with cap 2048 gives s = 0.512 and 2048×1536.
        val s = c.toFloat() / longest
        return (w * s).toInt().coerceAtLeast(1) to (h * s).toInt().coerceAtLeast(1)
    }

    /**
     * Power-of-two decode subsample: doubles while the halved longest side
     * is still at or above [cap].
     */
    fun sampleSize(w: Int, h: Int, cap: Int = MAX_TEXTURE): Int {
        var s = 1
        // Example: longest side 5000 with cap 2048: 2500 ≥ 2048 gives s = 2, then 1250 stops the
        // loop.
        while (maxOf(w, h) / (s * 2) >= cap) s *= 2
        return s
    }

    /**
     * Adaptive quality ladder: averages a window of 30 frame intervals; when
     * the full window is over budget, steps down one level (up to 3), resets
     * the window and waits 45 frames before judging again.
     */
    class Governor(val budgetMs: Float = 18f) {
        private val ring = FloatArray(30)   // ~0.5s at 60fps
        private var ringIndex = 0
        private var sampleCount = 0
        private var cooldown = 0
        var level = 0
            private set

        /** Returns the active level after feeding one frame interval. */
        fun frame(intervalMs: Float): Int {
            // Intervals of zero or less, or over 250 ms, are dropped, so a pause or resume gap
            // never counts against the budget.
            if (intervalMs <= 0f || intervalMs > 250f) return level // resume gaps
            ring[ringIndex] = intervalMs
            ringIndex = (ringIndex + 1) % ring.size
            if (sampleCount < ring.size) sampleCount += 1
            // During cooldown, samples still fill the window, so after 45 frames it already holds
            // 30 fresh intervals and is judged on the next frame.
            if (cooldown > 0) { cooldown -= 1; return level }
            if (sampleCount < ring.size) return level // window not full yet
            val avg = ring.average()
            // The level only rises; nothing here lowers it again.
            if (avg > budgetMs && level < 3) {
                level += 1
                cooldown = 45
                sampleCount = 0
            }
            return level
        }

        fun average(): Float =
            if (sampleCount == 0) 0f else ring.take(sampleCount).average().toFloat()

        /**
         * Level 2 and above turns chroma off; level 1 and above turns particles off.
         */
        val chroma: Boolean get() = level < 2
        val particles: Boolean get() = level < 1
    }

    /** Current mesh side for the governor's level. */
    fun meshSide(level: Int = 0): Int = when {
        // Levels 0 and 1 keep the full MAX_MESH side.
        level >= 3 -> 192
        level >= 2 -> 320
        else -> MAX_MESH
    }
}
