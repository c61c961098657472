/*
 * Records the root-relative bounds of a laid-out element into the shared SuggestAnchor.bounds each
 * time it is invoked with its layout coordinates, replacing the previous value.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

import com.norletia.pro.ui.components.SuggestAnchor

object BrowserChromeSetSuggestAnchorBounds : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        SuggestAnchor.bounds =
            coords.boundsInRoot()
    }
}
