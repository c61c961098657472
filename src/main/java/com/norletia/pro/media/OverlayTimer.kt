package com.norletia.pro.media

/**
 * Pure (Android-free, unit-testable) policy for the click-to-show detected-media overlay.
 *
 * A show reveals the overlay for [VISIBLE_MS] (10 s) and pulses its icon every
 * [PULSE_MS] (1 s). [remainingMs]/[isVisible] derive from a wall-clock anchor stamped
 * at show time.
 */
object OverlayTimer {

    /** Auto-hide window (10 s). */
    const val VISIBLE_MS = 10_000L

    /** Icon pulse interval (1 s). */
    const val PULSE_MS = 1_000

    /** Milliseconds of the show-window still remaining at [now] (clamped to [0, windowMs]).
     *  An anchor of 0 or less means "not shown" → 0 remaining (hidden). Exactly [windowMs] at the
     *  show instant; 0 once [windowMs] has elapsed. */
    fun remainingMs(shownAt: Long, now: Long, windowMs: Long = VISIBLE_MS): Long =
        if (shownAt <= 0L) 0L else (windowMs - (now - shownAt)).coerceIn(0L, windowMs)

    /** True while the overlay is within its show window. */
    fun isVisible(shownAt: Long, now: Long, windowMs: Long = VISIBLE_MS): Boolean =
        remainingMs(shownAt, now, windowMs) > 0L

    /**
     * New show-anchor after a page load: re-anchored to [now] on a reload / new page or when
     * the overlay was never shown (anchor 0 or less); otherwise [previousShownAt] is kept.
     */
    fun restartOnLoad(previousShownAt: Long, isReloadOrNewPage: Boolean, now: Long): Long =
        if (isReloadOrNewPage || previousShownAt <= 0L) now else previousShownAt
}
