/*
 * Places a popup under its anchor by passing the anchor's bottom edge, the window height,
 * navBottomPx and the gap to SuggestLayout.place. Each positioning pass also reports the computed
 * maxHeight through onMaxHeight, so set both properties before layout.
 */
package com.norletia.pro.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions a popup below the anchor, clearing the bottom navigation bar, and reports
 * the available height through [onMaxHeight].
 */
class BelowAnchorFullWidth(
    private val marginPx: Int,
    private val gapPx: Int,
) : PopupPositionProvider {
    @Volatile
    var navBottomPx: Int = 0

    @Volatile
    var onMaxHeight: (Int) -> Unit = {}

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val placement =
            SuggestLayout.place(
                anchorBottom = anchorBounds.bottom,
                windowH = windowSize.height,
                navBottom = navBottomPx,
                gap = gapPx,
            )
        onMaxHeight(placement.maxHeight)
        // The horizontal offset is the margin capped at one eighth of the window width; for
        // example, a margin of 200 in a 1080px window gives 135.
        return IntOffset(marginPx.coerceAtMost(windowSize.width / 8), placement.y)
    }
}
