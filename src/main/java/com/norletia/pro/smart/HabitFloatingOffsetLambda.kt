/*
 * Gives the tile's offset from the pixel pair fixed at construction, ignoring density.
 */
package com.norletia.pro.smart

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * `offset = { ... }` provider for the floating habit tile.
 */
internal class HabitFloatingOffsetLambda(
    private val pos: Pair<Float, Float>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // toInt truncates, so 12.9 gives 12.
        return IntOffset(pos.first.toInt(), pos.second.toInt())
    }
}
