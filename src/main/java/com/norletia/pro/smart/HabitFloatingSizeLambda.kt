package com.norletia.pro.smart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/**
 * `onSizeChanged = { ... }` callback for the floating habit tile.
 */
internal class HabitFloatingSizeLambda(
    private val sizeState: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // A non-zero size here is what lets HabitFloatingPositionLoader restore the saved
        // position.
        sizeState.value = size
    }
}
