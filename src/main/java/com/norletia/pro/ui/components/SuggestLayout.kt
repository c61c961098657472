package com.norletia.pro.ui.components

/**
 * Pure placement math for the suggestion popup. The popup anchors below the
 * address bar and sizes to the space available between that anchor and the
 * bottom nav.
 */
object SuggestLayout {
    /**
     * These match Android's WindowManager.LayoutParams FLAG_NOT_FOCUSABLE and
     * FLAG_ALT_FOCUSABLE_IM bit values.
     */
    const val FLAG_NOT_FOCUSABLE = 8
    const val FLAG_ALT_FOCUSABLE_IM = 131072

    data class Placement(val y: Int, val maxHeight: Int)

    fun place(
        anchorBottom: Int,
        windowH: Int,
        navBottom: Int,
        gap: Int,
        minPx: Int = 120,
    ): Placement {
        val y = anchorBottom + gap
        val avail = windowH - navBottom - y - gap
        /**
         * Window coordinates with the anchor used unclamped; tight space still yields minPx,
         * overlapping the nav.
         */
        return Placement(y, avail.coerceAtLeast(minPx))
    }

    /** An outside touch reported at exactly (0, 0) does not dismiss; any other position does. */
    fun outsideTapDismisses(x: Float, y: Float): Boolean =
        x != 0f || y != 0f

    /** Adds [FLAG_NOT_FOCUSABLE] and [FLAG_ALT_FOCUSABLE_IM] so the popup sits under the IME. */
    fun underImeFlags(flags: Int): Int = flags or FLAG_NOT_FOCUSABLE or FLAG_ALT_FOCUSABLE_IM
}
