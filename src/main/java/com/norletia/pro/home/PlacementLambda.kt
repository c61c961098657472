/*
 * Places a measured child at fixed pixel offsets; the float offsets are truncated toward zero by
 * toInt, so 12.9 places at 12.
 */
package com.norletia.pro.home

import androidx.compose.ui.layout.Placeable

internal class PlacementLambda(
    private val placeable: Placeable,
    private val offsetX: Float,
    private val offsetY: Float,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(placementScope) {
            placeable.place(offsetX.toInt(), offsetY.toInt())
        }
    }
}
