package com.norletia.pro.ui.mouse

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.util.concurrent.ConcurrentHashMap

/**
 * Native touch dispatch onto a view for the mouse's own controls, limited to the rects
 * registered through [set].
 */
object MouseUi {

    /**
     * Edges are inclusive, so a point on a rect's border counts as a hit.
     */
    data class R(val l: Float, val t: Float, val r: Float, val b: Float) {
        fun has(x: Float, y: Float) = x in l..r && y in t..b
    }

    /** Control rects by key. */
    private val rects = ConcurrentHashMap<String, R>()

    fun set(key: String, l: Float, t: Float, r: Float, b: Float) {
        // An empty or inverted rect unregisters the key instead of being stored.
        if (r > l && b > t) rects[key] = R(l, t, r, b) else rects.remove(key)
    }

    fun clear(key: String) {
        rects.remove(key)
    }

    /** True when the point lies on any registered rect. */
    fun hit(x: Float, y: Float): Boolean = rects.values.any { it.has(x, y) }

    private fun ev(root: View, down: Long, action: Int, x: Float, y: Float) {
        // Every event of one gesture carries the same down time, and the event time is now.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        e.source = InputDevice.SOURCE_TOUCHSCREEN
        // Exceptions from the view tree are swallowed so the event is still recycled and the
        // caller's gesture sequence keeps going.
        try {
            root.dispatchTouchEvent(e)
        } catch (_: Throwable) {
        }
        e.recycle()
    }

    /** Tap the view at (x,y): DOWN and UP dispatched back to back. */
    fun tap(root: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        ev(root, down, MotionEvent.ACTION_DOWN, x, y)
        ev(root, down, MotionEvent.ACTION_UP, x, y)
    }

    /** Two taps 90ms apart. */
    fun doubleTap(root: View, x: Float, y: Float) {
        tap(root, x, y)
        // The second tap is queued on the view rather than sent inline.
        root.postDelayed({ tap(root, x, y) }, 90L)
    }

    /** A long press: DOWN, then UP 700ms later. */
    fun longPress(root: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        ev(root, down, MotionEvent.ACTION_DOWN, x, y)
        // The delayed UP reuses the original down time, so the view sees one 700 ms press.
        root.postDelayed({ ev(root, down, MotionEvent.ACTION_UP, x, y) }, 700L)
    }

    private var dragDown = 0L
    private var downAt = 0L      // uptime of the current drag's DOWN, for the hold window
    private var lastX = 0f
    private var lastY = 0f
    private var pending: Pair<Float, Float>? = null   // latest point seen during the hold
    private var pendingUp = false                      // release seen during the hold; the hold timer sends the UP

    /**
     * Drag injection with phases "down", "move" and anything else as up. A "down" is only accepted
     * on a registered rect; once accepted, moves and the up are forwarded until the up. During the
     * first [holdMs] after the down, points are held and the hold timer delivers the last one (and
     * the UP, if released). Returns whether the event was consumed.
     */
    fun drag(root: View, x: Float, y: Float, phase: String): Boolean {
        // A down that misses every registered rect is left unconsumed, and no drag starts.
        if (phase == "down") {
            if (!hit(x, y)) return false
            val t = SystemClock.uptimeMillis()
            dragDown = t
            downAt = t
            pending = null
            pendingUp = false
            ev(root, t, MotionEvent.ACTION_DOWN, x, y)
            // Captured token: a timer from an earlier drag finds a different dragDown and does
            // nothing.
            val down = dragDown
            // End of the hold: flush the held point and a held release, if this drag is still current.
            main.postDelayed({
                if (dragDown == down) {
                    pending?.let { ev(root, down, MotionEvent.ACTION_MOVE, it.first, it.second) }
                    pending = null
                    if (pendingUp) {
                        pendingUp = false
                        ev(root, down, MotionEvent.ACTION_UP, lastX, lastY)
                        dragDown = 0L
                    }
                }
            }, holdMs)
            lastX = x
            lastY = y
            return true
        }
        if (phase == "move") {
            // Moves with no drag in progress are not consumed.
            if (dragDown == 0L) return false
            lastX = x
            lastY = y
            // While holding, only the latest point is kept and earlier held points are dropped.
            if (holding()) {
                pending = x to y
            } else {
                pending = null
                ev(root, dragDown, MotionEvent.ACTION_MOVE, x, y)
            }
            return true
        }
        // Any phase other than "down" or "move" is treated as the release.
        if (dragDown == 0L) return false
        lastX = x
        lastY = y
        if (holding()) {
            pending = x to y
            // The UP is left to the hold timer, which sends it at lastX/lastY.
            pendingUp = true
            return true
        }
        ev(root, dragDown, MotionEvent.ACTION_UP, x, y)
        // A zero dragDown marks that no drag is in progress.
        dragDown = 0L
        return true
    }

    /** True while the current drag is still within [holdMs] of its DOWN. */
    private fun holding(): Boolean = SystemClock.uptimeMillis() - downAt < holdMs

    /** Hold window [ms] after a drag's DOWN; defaults to the system long-press timeout plus 120ms. */
    var holdMs: Long = ViewConfiguration.getLongPressTimeout() + 120L

    /**
     * Hold timers run on the main looper whatever thread calls drag.
     */
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** A scroll gesture at (x,y): one DOWN, six MOVEs stepping through [dy], one UP. */
    fun scroll(root: View, x: Float, y: Float, dy: Float) {
        val down = SystemClock.uptimeMillis()
        ev(root, down, MotionEvent.ACTION_DOWN, x, y)
        // A positive dy moves the finger up in six equal steps, all dispatched immediately. For
        // example, dy 60 steps through y-10 to y-60.
        for (i in 1..6) ev(root, down, MotionEvent.ACTION_MOVE, x, y - dy * i / 6f)
        ev(root, down, MotionEvent.ACTION_UP, x, y - dy)
    }

    /** True when mouse is on, the picker is shown, none of home/results/broken holds, and overlays are allowed. */
    fun aboveDialogs(
        mouseOn: Boolean,
        pickerShown: Boolean,
        home: Boolean,
        results: Boolean,
        broken: Boolean,
        overlaysAllowed: Boolean,
    ): Boolean = mouseOn && pickerShown && !home && !results && !broken && overlaysAllowed
}
