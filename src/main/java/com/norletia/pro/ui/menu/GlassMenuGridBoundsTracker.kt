/*
 * Stores each labelled item's window bounds in a shared map on layout.
 */
package com.norletia.pro.ui.menu

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow

private class GlassMenuGridBoundsTracker(
    val bounds: HashMap<String, Rect>,
    val label: String
) : (androidx.compose.ui.layout.LayoutCoordinates) -> Unit {
    override fun invoke(c: androidx.compose.ui.layout.LayoutCoordinates) {
        // Overwrites earlier entries, keeping only the latest rect per label.
        bounds[label] = c.boundsInWindow()
    }
}
