package com.norletia.pro.media

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.norletia.pro.ui.components.PageRotate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Fullscreen zoom for the players. Shares the [PinchZoom] math between two targets:
 *
 * - the NATIVE player zooms its surface view ([NativeZoom]).
 * - the EMBEDDED player forwards step / end / double-tap to the page's `__avVZapi.fs*` functions
 *   through the JS strings below.
 */
object FullscreenZoom {

    // ───────────────────── pinch + double-tap tracker ─────────────────────

    /** What a two-finger gesture resolved to. */
    sealed class Ev {
        /**
         * Zoom is the ratio of the finger spread to the previously emitted spread, not to the
         * gesture start, so successive steps compose by multiplication.
         */
        data class Step(val zoom: Float, val panX: Float, val panY: Float) : Ev()
        object End : Ev()
        object DoubleTap : Ev()
    }

    /** Routes 2-finger gestures into relative zoom steps and a two-finger double-tap into reset. */
    class Tracker {

        /** True while a 2-finger gesture is in progress (between its pointer-down and its end). */
        var active = false
            private set
        /**
         * Start of the current two-finger touch, used to tell a tap from a hold.
         */
        private var downTime = 0L
        private var moved = false
        private var lastDist = 1f
        private var lastMidX = 0f
        private var lastMidY = 0f
        /**
         * Time of the last unmatched two-finger tap; 0 means none is pending.
         */
        private var lastTapTime = 0L

        /** Reset state on every new 2-finger touch. */
        fun down(x0: Float, y0: Float, x1: Float, y1: Float, now: Long) {
            active = true
            moved = false
            downTime = now
            lastDist = distance(x0, y0, x1, y1)
            lastMidX = (x0 + x1) / 2f
            lastMidY = (y0 + y1) / 2f
        }

        /** Emit a [Ev.Step] when the move is past threshold; else null. */
        fun move(x0: Float, y0: Float, x1: Float, y1: Float): Ev.Step? {
            // A move without a preceding two-finger down is ignored.
            if (!active) return null
            val dist = distance(x0, y0, x1, y1)
            val midX = (x0 + x1) / 2f
            val midY = (y0 + y1) / 2f
            // lastDist is at least 1, so this ratio stays finite.
            val rel = dist / lastDist
            val dx = midX - lastMidX
            val dy = midY - lastMidY
            // Dead zone: under 1% spread change and at most 2 px of combined midpoint travel. The
            // last values are kept as they are, so slow drift still adds up to a step. Example:
            // 200 px apart going to 201 gives no step; reaching 203 (ratio 1.015) emits one.
            if (abs(rel - 1f) <= 0.01f && abs(dx) + abs(dy) <= 2f) {
                return null
            }
            moved = true
            lastDist = dist
            lastMidX = midX
            lastMidY = midY
            return Ev.Step(rel, dx, dy)
        }

        /**
         * On touch end: a first two-finger tap is remembered, a second one in time is a double tap,
         * and a moved gesture ends.
         */
        fun up(now: Long): Ev? {
            if (!active) return null
            // Cleared first, so a second up for the same gesture returns null.
            active = false
            val duration = now - downTime
            if (PinchZoom.isTwoFingerTap(duration, moved)) {
                return if (PinchZoom.isDoubleTwoFingerTap(lastTapTime, now)) {
                    // Cleared so a third tap starts a new pair instead of firing again.
                    lastTapTime = 0L
                    Ev.DoubleTap
                } else {
                    lastTapTime = now
                    null
                }
            }
            // A touch that was neither a tap nor moved yields nothing.
            return if (moved) Ev.End else null
        }

        private fun distance(x0: Float, y0: Float, x1: Float, y1: Float): Float {
            val dx = x0 - x1
            val dy = y0 - y1
            // A floor of 1 px keeps coincident fingers from giving a zero divisor in move.
            return sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
        }
    }

    // ───────────────────── JS strings ─────────────────────

    /** Format a finite Float for a JS literal; non-finite -> "0". Locale.US for a decimal point. */
    private fun num(f: Float): String =
        if (f.isNaN() || f.isInfinite()) "0" else String.format(Locale.US, "%.4f", f)

    /**
     * Relative zoom step against the embedded page. Guarded: a page without the API (or a JS error)
     * yields `none`, never throws.
     */
    fun stepJs(zoom: Float, panX: Float, panY: Float): String =
        "(function(){try{var a=window.__avVZapi;" +
            "return a&&a.fs?a.fs(${num(zoom)},${num(panX)},${num(panY)}):'none';" +
            "}catch(e){return 'none';}})()"

    /**
     * Same guard as stepJs: 'none' when the page lacks fsTap or throws.
     */
    const val TAP_JS =
        "(function(){try{var a=window.__avVZapi;return a&&a.fsTap?a.fsTap():'none';}catch(e){return 'none';}})()"

    const val END_JS =
        "(function(){try{var a=window.__avVZapi;return a&&a.fsEnd?a.fsEnd():'none';}catch(e){return 'none';}})()"

    /**
     * View-property zoom for the NATIVE player: a pinch scales the target around its centre and pans
     * it via scaleX/Y and translationX/Y, using the [PinchZoom] step math.
     */
    class NativeZoom(val target: View) {
        var state = PinchZoom.State()
            private set

        /**
         * A view that is not laid out yet has size 0; the floor of 1 keeps that out of the step
         * math.
         */
        fun step(zoom: Float, px: Float, py: Float) {
            state = PinchZoom.step(
                state, zoom, px, py,
                target.width.toFloat().coerceAtLeast(1f),
                target.height.toFloat().coerceAtLeast(1f),
            )
            apply()
        }

        fun reset() {
            state = PinchZoom.reset()
            apply()
        }

        private fun apply() {
            // Pivot is set on every apply because the view size can change between steps.
            target.pivotX = target.width / 2f
            target.pivotY = target.height / 2f
            target.scaleX = state.scale
            target.scaleY = state.scale
            target.translationX = state.offX
            target.translationY = state.offY
        }
    }

    /** Where a host routes embedded-player controls. */
    interface Sink {
        /** Relative zoom step. */
        fun step(zoom: Float, panX: Float, panY: Float)
        fun end()
        fun doubleTap()
        /**
         * Seek the embedded player. `abs=true` -> [sec] is an absolute position in seconds; `false` ->
         * a relative offset of [sec] seconds. Invokes [cb] with the (current, total) pair in seconds,
         * or null when seeking is not available.
         */
        fun seek(sec: Double, abs: Boolean, cb: (Pair<Double, Double>?) -> Unit) {
            // The default still invokes the callback, so callers always get an answer.
            cb(null)
        }
        /** Read the embedded player's (current, total) in seconds; null if unavailable. */
        fun time(cb: (Pair<Double, Double>?) -> Unit) {
            cb(null)
        }
        /** When true, the page handles double-tap itself and the double-tap seek is skipped. */
        val pageHandlesDoubleTap: Boolean get() = false
    }

    /**
     * Gesture router for the fullscreen container:
     *  - a 2-finger pinch zooms/pans the first child through [NativeZoom]; a two-finger double-tap
     *    resets it, and the twist rotates it while [PageRotate] is on,
     *  - one-finger drags are classified by [WebVideoGestures] into brightness, volume or seek,
     *  - a one-finger double-tap seeks through [Sink.seek].
     *
     * A second pointer cancels any in-flight one-finger gesture. Every path is exception-guarded.
     * The HUD is rendered by [ctl]; when it is null only the zoom gestures are routed.
     */
    class ZoomHolder(
        ctx: Context,
        private val sink: Sink?,
        private val ctl: WebVideoGestures.Controller? = WebVideoGestures.controller,
    ) : FrameLayout(ctx) {

        private val tracker = Tracker()
        private val slop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
        private var nativeZoom: NativeZoom? = null

        // one-finger gesture state (taps + the brightness/volume/seek drags)
        private var downX = 0f
        private var downY = 0f
        private var downTime = 0L
        private var lastTapTime = 0L
        private var lastTapX = 0f
        private var lastTapY = 0f
        private var one: WebVideoGestures.Mode? = null
        private var seekDur = 0.0
        private var seekBase: Double? = null
        private var seekDelta = 0

        // last two-finger angle for the twist rotation
        private var lastAng: Float? = null

        /**
         * True from the second pointer going down until the final up or cancel. While set,
         * one-finger drags are not handled.
         */
        private var taking = false

        init {
            clipChildren = true
        }

        private val target: View? get() = if (childCount > 0) getChildAt(0) else null

        /** The surface zoom, bound to (and rebuilt per) the current target child. */
        private fun ensureNativeZoom(): NativeZoom? {
            val t = target ?: return null
            val z = nativeZoom
            // A new child gets a fresh NativeZoom; the old child's zoom state is dropped.
            return if (z != null && z.target === t) z else NativeZoom(t).also { nativeZoom = it }
        }

        /** The target's current scale (1 = none). */
        val appliedScale: Float get() = target?.scaleX ?: 1f

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            try {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.x
                        downY = ev.y
                        downTime = ev.eventTime
                        one = null
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap is under 250 ms and within touch slop on both axes, and counts
                        // only when a HUD controller exists.
                        if (ctl != null && ev.eventTime - downTime < 250L &&
                            abs(ev.x - downX) < slop && abs(ev.y - downY) < slop
                        ) tap(ev)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (ctl != null && ev.pointerCount == 1 && one == null) {
                            WebVideoGestures.classify(
                                downX, downY, ev.x - downX, ev.y - downY, width.toFloat(), height.toFloat(), slop,
                            )?.let {
                                one = it
                                startOne(it)
                                // Intercepting here makes the child receive ACTION_CANCEL.
                                return true // take over the gesture from the child
                            }
                        }
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        // Only the second pointer starts tracking; a third does not restart it.
                        if (ev.pointerCount == 2) {
                            tracker.down(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1), ev.eventTime)
                            taking = true
                            one = null // a 2nd finger cancels any one-finger drag
                            return true
                        }
                    }
                }
            } catch (e: Throwable) {}
            // On any exception the events stay with the child.
            return false
        }

        private fun tap(ev: MotionEvent) {
            if (WebVideoGestures.isDoubleTap(lastTapTime, lastTapX, lastTapY, ev.eventTime, ev.x, ev.y, slop)) {
                // Cleared so a triple tap does not seek twice.
                lastTapTime = 0L
                // the page handles double-tap itself
                if (sink?.pageHandlesDoubleTap == true) return
                // Zero means the tap zone gives no seek.
                val sec = WebVideoGestures.doubleTapSeconds(ev.x, width.toFloat())
                if (sec != 0) {
                    sink?.seek(sec.toDouble(), false) { t ->
                        ctl?.show(
                            t?.let { WebVideoGestures.seekLabel(sec, it.first) } ?: "Seek not available here",
                        )
                    }
                }
            } else {
                lastTapTime = ev.eventTime
                lastTapX = ev.x
                lastTapY = ev.y
            }
        }

        private fun startOne(m: WebVideoGestures.Mode) {
            if (m == WebVideoGestures.Mode.SEEK) {
                // The base stays null until the time callback fills it. If the callback gives
                // null, the drag commits as a relative seek.
                seekBase = null
                seekDelta = 0
                sink?.time { t ->
                    seekBase = t?.first
                    seekDur = t?.second ?: 0.0
                }
            }
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            try {
                // one-finger brightness / volume / seek drag
                one?.let { m ->
                    if (taking) return@let
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_MOVE -> when (m) {
                            WebVideoGestures.Mode.VOLUME -> ctl?.volume(ev.y - downY, height.toFloat())
                            WebVideoGestures.Mode.BRIGHTNESS -> ctl?.brightness(ev.y - downY, height.toFloat())
                            WebVideoGestures.Mode.SEEK -> {
                                seekDelta = WebVideoGestures.dragSeekSeconds(ev.x - downX, width.toFloat(), seekDur)
                                // Clamped to 0..duration; with unknown duration (0) only the lower
                                // bound applies. Stays null when no base is known.
                                val abs = seekBase?.let { (it + seekDelta).coerceIn(0.0, if (seekDur > 0) seekDur else Double.MAX_VALUE) }
                                ctl?.show(WebVideoGestures.seekLabel(seekDelta, abs), 1500)
                            }
                            else -> Unit
                        }
                        // A second finger or a cancel also ends the drag, but only a real UP
                        // commits the seek.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                            if (m == WebVideoGestures.Mode.SEEK && seekDelta != 0 &&
                                ev.actionMasked == MotionEvent.ACTION_UP
                            ) {
                                val base = seekBase
                                val delta = seekDelta
                                // With a known base this seeks to an absolute position, otherwise
                                // by a relative offset. Example: base 60 s, delta -10 gives
                                // seek(50.0, true).
                                sink?.seek(if (base != null) (base + delta).coerceIn(0.0, if (seekDur > 0) seekDur else Double.MAX_VALUE) else delta.toDouble(), base != null) { t ->
                                    ctl?.show(
                                        t?.let { WebVideoGestures.seekLabel(delta, it.first) } ?: "Seek not available here",
                                    )
                                }
                            }
                            one = null
                            ctl?.end()
                        }
                    }
                    return true
                }
                // Not a drag and not zooming: default view handling.
                if (!taking) return super.onTouchEvent(ev)
                when (ev.actionMasked) {
                    MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2) {
                        lastAng = null
                        tracker.down(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1), ev.eventTime)
                    }
                    MotionEvent.ACTION_MOVE -> if (ev.pointerCount >= 2) {
                        // Rotation runs before the step so it uses the same pointer pair.
                        rotate3d(ev)
                        tracker.move(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1))
                            ?.let { ensureNativeZoom()?.step(it.zoom, it.panX, it.panY); hudScale(400) }
                    }
                    // The count still includes the lifting pointer, so 2 means going down to one
                    // finger. taking stays set, so the remaining finger starts no drag.
                    MotionEvent.ACTION_POINTER_UP -> if (ev.pointerCount <= 2) {
                        // Forgetting the angle keeps the next twist from jumping by the gap since
                        // this one.
                        lastAng = null
                        emit(tracker.up(ev.eventTime)) // a finished pan or a double-tap reset
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        lastAng = null
                        emit(tracker.up(ev.eventTime))
                        taking = false
                    }
                }
            } catch (e: Throwable) {}
            return true
        }

        /** Rotate the target with the 2-finger twist, only while the setting is on.
         *  When off, keep it level. */
        private fun rotate3d(ev: MotionEvent) {
            val t = target ?: return
            if (!PageRotate.on) {
                // With the setting off, any earlier twist is undone.
                if (t.rotation != 0f) t.rotation = 0f
                lastAng = null
                return
            }
            val ang = Math.toDegrees(
                atan2((ev.getY(1) - ev.getY(0)).toDouble(), (ev.getX(1) - ev.getX(0)).toDouble()),
            ).toFloat()
            lastAng?.let { prev ->
                var d = ang - prev
                // Wraps the delta into -180..180 so crossing atan2's ±180 seam does not spin a
                // full turn. Example: 179 to -179 gives -358, wrapped to +2.
                while (d > 180f) d -= 360f
                while (d < -180f) d += 360f
                // Pivot on the centre so the twist always rotates the whole zoomed picture evenly.
                t.pivotX = t.width / 2f
                t.pivotY = t.height / 2f
                t.rotation += d
            }
            lastAng = ang
        }

        /** Brief "N%" readout while zoomed in and the applied scale matches the tracked zoom state. */
        private fun hudScale(ms: Long) {
            val s = appliedScale
            // The readout shows only when the scale came from this zoom. Example: 1.5 shows
            // "150%".
            if (s > 1.001f && abs(s - (nativeZoom?.state?.scale ?: 1f)) < 0.01f) {
                ctl?.show("${Math.round(s * 100)}%", ms)
            }
        }

        private fun emit(e: Ev?) {
            when (e) {
                Ev.End -> hudScale(900)
                // Reset and its message happen only when actually zoomed.
                Ev.DoubleTap -> ensureNativeZoom()?.takeIf { it.state.zoomed }?.let {
                    it.reset()
                    ctl?.show("Zoom reset")
                }
                else -> Unit
            }
        }

        override fun onViewRemoved(child: View?) {
            super.onViewRemoved(child)
            // The removed child's scale and translation are cleared before the zoom is dropped.
            if (child != null && nativeZoom?.target === child) {
                nativeZoom?.reset()
                nativeZoom = null
            }
        }

    }
}
