/*
 * Attaches drag handling for a floating element to a pointer input scope. detectDragGestures
 * suspends while it waits for and handles drags. The start and cancel handlers get only the
 * dragging flag. The end handler also gets the size, bounds, key and SharedPreferences. The move
 * handler gets the starting position p, the size, the bounds and the shared position state.
 */
package com.norletia.pro.smart

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

class HabitFloatingDragLoop(
    private val dragState: MutableState<Boolean>,
    private val posState: MutableState<Pair<Float, Float>?>,
    private val w: Float,
    private val h: Float,
    private val maxW: Float,
    private val maxH: Float,
    private val key: String,
    private val prefs: SharedPreferences,
    private val p: Pair<Float, Float>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(p1: PointerInputScope) {
        // The arguments are positional and follow detectDragGestures' order: drag start, drag end,
        // drag cancel, then the per-move handler.
        p1.detectDragGestures(
            HabitFloatingDragStartLambda(dragState),
            HabitFloatingDragEndLambda(dragState, posState, w, h, maxW, maxH, key, prefs),
            HabitFloatingDragCancelLambda(dragState),
            HabitFloatingDragMove(p, w, h, maxW, maxH, posState),
        )
    }
}
