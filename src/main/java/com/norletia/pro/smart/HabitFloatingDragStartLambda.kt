package com.norletia.pro.smart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * `onDragStart = { dragging = true }` callback for the floating habit tile.
 */
internal class HabitFloatingDragStartLambda(
    private val dragState: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The touch offset is ignored and only the dragging flag is raised.
        dragState.value = true
    }
}
