/*
 * Drag handler that adds each horizontal delta to acc and moves the shortcut one slot right or
 * left through HomeOrder.move once the sum passes stepPx in either direction.
 */
package com.norletia.pro.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

// Shifts the shortcut one slot each time the horizontal drag passes stepPx.
@Suppress("FunctionName")
internal class ShortcutDragStep(private val acc: Ref.FloatRef, private val stepPx: Float, private val hoCtx: Context, private val shortcutList: List<Pair<String, String>>, private val name: String, private val moved: MutableState<Boolean>) : (androidx.compose.ui.input.pointer.PointerInputChange, Offset) -> Unit {
    override fun invoke(ch: androidx.compose.ui.input.pointer.PointerInputChange, offset: Offset) {
        // Marks the change consumed so other pointer handlers see this movement as already used.
        ch.consume(); acc.element += offset.x
        // Example: with stepPx 40, deltas of 25 then 20 give 45 > 40, so the shortcut moves +1,
        // acc resets to 0 and moved becomes true, which blocks the removal request on release. A
        // sum of exactly 40 moves nothing, and any distance beyond the step is dropped.
        if (acc.element > stepPx) { HomeOrder.move(hoCtx, shortcutList.map { it.first }, name, +1); acc.element = 0f; moved.value = true }
        else if (acc.element < -stepPx) { HomeOrder.move(hoCtx, shortcutList.map { it.first }, name, -1); acc.element = 0f; moved.value = true }
    }
}
