package com.norletia.pro.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Process-wide state for the address-bar suggestion popup (measured anchor bounds,
 * focus, session hide) plus its pure placement decisions.
 */
internal object SuggestAnchor {
    const val MAX_DP = 340
    const val MAX_SHARE = 0.45f

    /** Measured anchor bounds; composables observe it live. */
    var bounds: Rect? by mutableStateOf(null)

    private var focusedState by mutableStateOf(false)

    /** Suggestions show only while focused; losing focus also clears the session hide. */
    var focused: Boolean
        get() = focusedState
        set(value) {
            // The hide flag is cleared when focus is lost, so the next focus starts with the popup
            // allowed.
            if (!value) hiddenForSession = false
            focusedState = value
        }

    /** The omnibox field's top and height in root coordinates: the popup anchors below the field. */
    fun onFieldGeometry(top: Float, height: Float) {
        val b = bounds
        if (b != null && b.top == top && b.bottom == top + height) return
        bounds = Rect(b?.left ?: 0f, top, b?.right ?: 0f, top + height)
    }

    /** “Decide once”: the user closed the popup for this engagement. */
    var hiddenForSession by mutableStateOf(false)

    /** Caps the popup at [MAX_SHARE] of the host and [MAX_DP], but never below min(120 dp, maxPx). */
    fun capped(maxPx: Int, hostHeight: Int, density: Float): Int {
        // With hostHeight 2000, density 3 and maxPx 800, share is 900 and hard is 1020, giving
        // 800.
        val share = (hostHeight * MAX_SHARE).toInt()
        val hard = (MAX_DP * density).toInt()
        // The floor is itself capped at maxPx, so the result never exceeds maxPx.
        return minOf(maxPx, share, hard).coerceAtLeast((120 * density).toInt().coerceAtMost(maxPx))
    }

    /**
     * Placement for the bounds-anchored popup: [gap] below the measured omnibox
     * bottom. The available height is clamped to the space between that anchor
     * and the bottom nav, but never below [minPx].
     */
    fun place(
        anchorBottomInRoot: Float,
        hostTopInRoot: Float,
        hostHeight: Int,
        navBottom: Int,
        gap: Int,
        minPx: Int = 160,
    ): SuggestLayout.Placement {
        // Converts the root-space anchor to host-local; an anchor above the host clamps to 0.
        val localBottom = anchorBottomInRoot - hostTopInRoot
        val y = localBottom.toInt().coerceAtLeast(0) + gap
        val avail = hostHeight - navBottom - y - gap
        // The minPx floor can extend the popup past the nav when space is short.
        return SuggestLayout.Placement(y, avail.coerceAtLeast(minPx))
    }

    /** The popup shows only when focused, with rows, and a measured non-empty anchor. */
    fun visible(focused: Boolean, rows: Int, anchor: Rect?): Boolean =
        focused && rows > 0 && anchor != null && anchor.width > 0f
}
