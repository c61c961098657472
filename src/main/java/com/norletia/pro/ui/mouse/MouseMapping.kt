package com.norletia.pro.ui.mouse

/**
 * Host-free mouse input math: pure coordinate conversions and timed event recipes, with no
 * Android view or WebView types.
 */
object MouseMapping {

    /**
     * True when a native event arrived no earlier than [slackMs] before the tap at [tapAt]
     * (both in the same clock domain).
     */
    fun nativeArrived(lastEventAt: Long, tapAt: Long, slackMs: Long = CLOCK_SLACK_MS): Boolean =
        lastEventAt > 0 && lastEventAt >= tapAt - slackMs

    /**
     * True when the page context started at [pageTimeOrigin] post-dates the tap at [tapAt],
     * tolerating [slackMs] of clock skew.
     */
    fun pageReplacedSinceTap(pageTimeOrigin: Double, tapAt: Long, slackMs: Long = CLOCK_SLACK_MS): Boolean =
        pageTimeOrigin > 0 && pageTimeOrigin > tapAt - slackMs

    /** Clock skew tolerance [ms]. */
    const val CLOCK_SLACK_MS: Long = 50

    /** Mirrors `MotionEvent.ACTION_DOWN`; copied so this class stays free of Android types. */
    const val A_DOWN = 0

    /** Mirrors `MotionEvent.ACTION_UP`. */
    const val A_UP = 1

    /** Mirrors `MotionEvent.ACTION_MOVE`. */
    const val A_MOVE = 2

    /** Time [ms] from DOWN to UP in [longPressSeq]. */
    const val LONG_PRESS_MS = 700L

    /** Verification window [ms] for a click. */
    const val CLICK_VERIFY_MS = 650L

    /** Verification window [ms] for a scroll. */
    const val SCROLL_VERIFY_MS = 250L

    /** Gap [ms] between a tap's down and up. */
    const val TAP_UP_DELAY_MS = 55L

    /** Fraction [0, 1] -> pixel position within a size of [sizePx]. */
    fun fracToPx(frac: Float, sizePx: Float): Float {
        // The top end is the last pixel index, not the size. For example, frac 0.5 with size 101
        // gives 50. A size below 1 pins every result to 0.
        val max = Math.max(0f, sizePx - 1f)
        // The outer clamp keeps float rounding from landing past the last pixel index.
        return (frac.coerceIn(0f, 1f) * max).coerceIn(0f, max)
    }

    /** Pixel position -> fraction clamped to [0, 1]. */
    fun pxToFrac(px: Float, sizePx: Float): Float = (px / Math.max(1f, sizePx - 1f)).coerceIn(0f, 1f)

    /**
     * Translate an overlay-px touch point to WebView-px by the offset between the overlay origin
     * and the WebView origin, clamped to the WebView bounds.
     */
    fun overlayToWebView(
        x: Float,
        y: Float,
        overlayOriginX: Float,
        overlayOriginY: Float,
        wvOriginX: Float,
        wvOriginY: Float,
        wvW: Float,
        wvH: Float,
    ): Pt = Pt(
        (x + (overlayOriginX - wvOriginX)).coerceIn(0f, Math.max(0f, wvW - 1f)),
        (y + (overlayOriginY - wvOriginY)).coerceIn(0f, Math.max(0f, wvH - 1f)),
    )

    /**
     * Device-px -> CSS-px: divides by device pixel ratio times viewport scale (each falling back to 1
     * when not positive) and adds the visual viewport offset.
     */
    fun toCss(
        xPx: Float,
        yPx: Float,
        devicePixelRatio: Float,
        viewportScale: Float = 1f,
        viewportOffsetX: Float = 0f,
        viewportOffsetY: Float = 0f,
    ): Pt {
        // NaN fails the > 0 test too, so it falls back to 1 and the division never hits zero or
        // NaN.
        val dpr = if (devicePixelRatio > 0f) devicePixelRatio else 1f
        val scale = if (viewportScale > 0f) viewportScale else 1f
        // For example, dpr 2 and scale 1.5 give k = 3, so 300 device px becomes 100 CSS px plus
        // the viewport offset.
        val k = dpr * scale
        return Pt(viewportOffsetX + xPx / k, viewportOffsetY + yPx / k)
    }

    /** Move a fraction by [deltaPx] relative to [pageSizePx], scaled by [gain], clamped to [0, 1]. */
    fun nudge(frac: Float, deltaPx: Float, pageSizePx: Float, gain: Float = 1.6f): Float =
        (frac + deltaPx / Math.max(1f, pageSizePx) * gain).coerceIn(0f, 1f)

    /** JS expression evaluating to the CSS-px point `[x, y]` for device-px ([xPx], [yPx]) in the page. */
    fun jsCssPoint(xPx: Float, yPx: Float): String =
        "(function(){var d=window.devicePixelRatio||1,v=window.visualViewport,s=(v&&v.scale)||1;return [((v&&v.offsetLeft)||0)+" +
            xPx + "/(d*s),((v&&v.offsetTop)||0)+" + yPx + "/(d*s)];})()"

    /** Pixel-space point. */
    data class Pt(val x: Float, val y: Float)

    /** Host-px -> WebView-px. Null for non-finite input, empty sizes, or a point more than a pixel outside the WebView. */
    fun layerToWebView(lx: Float, ly: Float, hostW: Float, hostH: Float, wvW: Float, wvH: Float): Pt? {
        /**
         * Comparisons with NaN are always false, so non-finite input must be rejected here before
         * the bounds check could let it through.
         */
        if (lx.isInfinite() || lx.isNaN() || ly.isInfinite() || ly.isNaN()) return null
        if (hostW <= 0 || hostH <= 0 || wvW <= 0 || wvH <= 0) return null
        /**
         * For example, host 1000 wide and WebView 500 wide give a ratio of 0.5, so lx 400 maps to
         * 200.
         */
        val px = lx * (wvW / hostW)
        val py = ly * (wvH / hostH)
        /**
         * One pixel of slack past either edge is accepted and then clamped onto the last valid
         * pixel index.
         */
        if (px < -1f || py < -1f || px > wvW + 1f || py > wvH + 1f) return null
        return Pt(px.coerceIn(0f, Math.max(0f, wvW - 1f)), py.coerceIn(0f, Math.max(0f, wvH - 1f)))
    }

    /** Layer-px -> on-screen: scale about the centre, then rotate by [rotZ] degrees. */
    fun layerForward(x: Float, y: Float, w: Float, h: Float, rotZ: Float, scale: Float): Pt {
        val cx = w / 2f
        val cy = h / 2f
        // With y pointing down, a positive angle turns clockwise on screen.
        val rad = Math.toRadians(rotZ.toDouble())
        val cosA = kotlin.math.cos(rad).toFloat()
        val sinA = kotlin.math.sin(rad).toFloat()
        val ux = (x - cx) * scale
        val uy = (y - cy) * scale
        return Pt(cx + ux * cosA - uy * sinA, cy + ux * sinA + uy * cosA)
    }

    /** On-screen -> layer-px (inverse of [layerForward]); a non-positive scale counts as 1. */
    fun layerInverse(sx: Float, sy: Float, w: Float, h: Float, rotZ: Float, scale: Float): Pt {
        // The fallback keeps the division below from going by zero.
        val s = if (scale > 0f) scale else 1f
        val cx = w / 2f
        val cy = h / 2f
        // This undoes the forward steps in reverse order: rotate back by -rotZ first, then divide
        // out the scale.
        val rad = Math.toRadians((-rotZ).toDouble())
        val cosA = kotlin.math.cos(rad).toFloat()
        val sinA = kotlin.math.sin(rad).toFloat()
        val sxO = sx - cx
        val syO = sy - cy
        val ux = sxO * cosA - syO * sinA
        val uy = sxO * sinA + syO * cosA
        return Pt(cx + ux / s, cy + uy / s)
    }

    /** Cursor gain = 1 + |drag| / 14, clamped to [1, 4]. */
    fun accelGain(dragPx: Float): Float = (Math.abs(dragPx) / 14f + 1f).coerceIn(1f, 4f)

    /** One tap at (x,y): a DOWN, then an UP [TAP_UP_DELAY_MS] later. */
    fun tapSeq(x: Float, y: Float): List<Ev> = listOf(Ev(A_DOWN, x, y, 0), Ev(A_UP, x, y, TAP_UP_DELAY_MS))

    /** A long-press at (x,y): a DOWN, MOVEs in place at 250ms and 500ms, then an UP at [LONG_PRESS_MS]. */
    fun longPressSeq(x: Float, y: Float): List<Ev> = listOf(
        Ev(A_DOWN, x, y, 0),
        Ev(A_MOVE, x, y, 250),
        Ev(A_MOVE, x, y, 500),
        Ev(A_UP, x, y, LONG_PRESS_MS),
    )

    /**
     * A drag from (x0,y0) to (x1,y1): a DOWN at the source, [steps] MOVEs 16ms apart easing
     * linearly to the target, then an UP 16ms after the last MOVE.
     */
    fun dragSeq(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 8): List<Ev> {
        // Fewer than one step still yields one MOVE, so the pointer always reaches the target
        // before the UP.
        val n = steps.coerceAtLeast(1)
        val evs = ArrayList<Ev>(n + 2)
        evs.add(Ev(A_DOWN, x0, y0, 0))
        for (i in 1..n) {
            // f reaches exactly 1 at i = n, so the last MOVE sits on the target. With 8 steps,
            // MOVEs fall at 16 to 128 ms and the UP at 144 ms.
            val f = i.toFloat() / n
            evs.add(Ev(A_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, i * 16L))
        }
        evs.add(Ev(A_UP, x1, y1, n * 16L + 16))
        return evs
    }

    /**
     * Wheel Y-axis from a drag: the negated delta divided by [scaledScrollFactorPx], which falls
     * back to 64px when not positive.
     */
    fun scrollAxis(deltaPx: Float, scaledScrollFactorPx: Float): Float {
        // The sign is flipped: a downward drag of 128 px with factor 64 gives an axis of -2.
        val scroll = if (scaledScrollFactorPx > 0f) scaledScrollFactorPx else 64f
        return -deltaPx / scroll
    }

    /**
     * Wheel X-axis from a drag: the delta, not negated, divided by the same scroll factor as
     * [scrollAxis].
     */
    fun hScrollAxis(deltaPx: Float, scaledScrollFactorPx: Float): Float {
        val scroll = if (scaledScrollFactorPx > 0f) scaledScrollFactorPx else 64f
        // This is the same magnitude as scrollAxis but keeps the drag's sign.
        return deltaPx / scroll
    }

    /**
     * One input event in a recipe: [action] ([A_DOWN]/[A_UP]/[A_MOVE]), position ([x],[y]), and
     * [atMs] the time since the first event.
     */
    data class Ev(val action: Int, val x: Float, val y: Float, val atMs: Long)
}
