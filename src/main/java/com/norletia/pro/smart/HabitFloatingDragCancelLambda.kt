package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

/**
 * `onDragCancel = { dragging = false }` callback for the floating habit tile.
 */
internal class HabitFloatingDragCancelLambda(
    private val dragState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Unlike drag end, a cancel never persists the position or checks the dismiss zone.
        dragState.value = false
    }
}
