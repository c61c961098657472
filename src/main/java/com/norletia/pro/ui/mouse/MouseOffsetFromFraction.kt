/*
 * Places the cursor by turning the stored fractional position into whole pixels within the w×h
 * area.
 */
package com.norletia.pro.ui.mouse

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class MouseOffsetFromFraction(
    private val posState: State<Pair<Float, Float>>,
    private val w: Float,
    private val h: Float,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val (mx, my) = posState.value
        // roundToInt rounds to the nearest pixel, so 12.5 becomes 13 and 12.4 becomes 12.
        return IntOffset(
            MouseMapping.fracToPx(mx, w).roundToInt(),
            MouseMapping.fracToPx(my, h).roundToInt(),
        )
    }
}
