package com.norletia.pro.media

import android.view.Window
import android.view.WindowManager

/**
 * Pure helpers for the fullscreen gesture overlay's brightness handling, kept free of view state so
 * they can be unit-tested.
 */
object GestureOverrides {

    /** Screen-brightness override sentinel: [NONE] = defer to the system/adaptive brightness. */
    const val NONE = -1f

    /**
     * The level to restore when a gesture stops: [base] when the current level is still the one last
     * applied ([lastSet] >= 0) and differs from [base]; otherwise null.
     */
    fun restoreOnStop(base: Int, lastSet: Int, current: Int): Int? =
        if (lastSet >= 0 && current == lastSet && current != base) base else null

    /** Maximum gap (ms) between moves that still counts as one gesture. */
    const val GESTURE_GAP_MS = 700L

    /** True when [now] has gone stale w.r.t. the last move (no prior move, or the gap exceeds [GESTURE_GAP_MS]). */
    fun gestureStale(lastMoveAt: Long, now: Long): Boolean = lastMoveAt <= 0L || now - lastMoveAt > GESTURE_GAP_MS

    /**
     * Adaptive brightness step. When the current level has diverged from the last applied one
     * ([lastSet] >= 0), returns a new base `clamp(current − lastExtra, 0..max)` and no level to apply.
     * Otherwise returns [base] and `clamp(base + extra, 0..max)` as the level to apply, or null when
     * that equals [current].
     *
     * @param base the system brightness read at gesture start
     * @param lastSet -1 on the first move, otherwise the value last applied this gesture
     * @param lastExtra the accumulated delta applied this gesture
     * @param current the live system brightness now
     * @param extra the accumulated delta including this move
     * @param max the level ceiling
     */
    fun adaptiveStep(base: Int, lastSet: Int, lastExtra: Int, current: Int, extra: Int, max: Int): Pair<Int, Int?> {
        // The level changed outside this gesture, so the base is moved to keep the accumulated
        // delta on top of it. Example: lastSet 120, lastExtra 20, current 90 gives base 70 and
        // nothing to apply.
        if (lastSet >= 0 && current != lastSet) return (current - lastExtra).coerceIn(0, max) to null
        // Example: base 100, extra 30, max 255 gives 130, applied unless current is already 130.
        val v = (base + extra).coerceIn(0, max)
        return base to if (v != current) v else null
    }

    /**
     * Puts the window's screen brightness back to [restoreValue] of [menuBrightness].
     * @return true when the window attributes were changed
     */
    fun resetWindow(w: Window?, menuBrightness: Float = NONE): Boolean {
        var changed = false
        try {
            val attributes: WindowManager.LayoutParams? = w?.attributes
            val restore = restoreValue(menuBrightness)
            // Written only on a real difference, so the return value reports an actual change.
            if (attributes != null && attributes.screenBrightness != restore) {
                attributes.screenBrightness = restore
                // Reassigning the attributes is what makes the window apply the new brightness.
                w?.attributes = attributes
                changed = true
            }
        } catch (e: Throwable) {}
        // Any exception leaves the result false.
        return changed
    }

    /** Brightness gestures apply only in the foreground, outside PiP, for fullscreen video or the own player. */
    fun brightnessAllowed(fullscreenVideo: Boolean, ownPlayer: Boolean, foreground: Boolean, inPip: Boolean): Boolean =
        foreground && !inPip && (fullscreenVideo || ownPlayer)

    /** [menuBrightness] when it is a valid level in 0..1, else [NONE]. */
    fun restoreValue(menuBrightness: Float): Float =
        if (menuBrightness in 0f..1f) menuBrightness else NONE
}
