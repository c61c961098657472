/*
 * Layout callback that stores the laid-out node's top edge, in window pixels, in NxtKb.kbTopPx.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

internal object KbTopTracker : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) { NxtKb.kbTopPx = c.positionInWindow().y }
}
