/*
 * Gives the tool panel's position as an integer offset, read from the two float states that
 * PanelDragMove writes; the density argument is not used.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class MousePanelOffset(
    private val panelXState: MutableFloatState,
    private val panelYState: MutableFloatState,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(
        panelXState.floatValue.roundToInt(),
        panelYState.floatValue.roundToInt(),
    )
}
