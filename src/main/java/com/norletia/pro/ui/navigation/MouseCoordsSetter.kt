/*
 * Stores the given layout coordinates in MouseLayer's shared coords field, replacing the earlier
 * value on each call.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.ui.layout.LayoutCoordinates
import com.norletia.pro.ui.mouse.MouseLayer

/** Feeds MouseLayer its coordinates. */
private object MouseCoordsSetter : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) { MouseLayer.coords = coords }
}
