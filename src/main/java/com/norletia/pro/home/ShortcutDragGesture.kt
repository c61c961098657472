/*
 * Turns a long-press drag on one shortcut into four handlers that share a float accumulator and
 * the moved flag. Drag start resets both, drag events can shift the shortcut by slots, and ending
 * or cancelling with no shift puts the shortcut's name in askRemove.
 */
package com.norletia.pro.home

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

@Suppress("FunctionName")
internal suspend fun PointerInputScope.detectShortcutDrag(moved: MutableState<Boolean>, name: String, askRemove: MutableState<String?>, stepPx: Float, hoCtx: Context, shortcutList: List<Pair<String, String>>) {
    val acc = Ref.FloatRef()
    // The handlers follow detectDragGesturesAfterLongPress order: start, end, cancel, drag.
    detectDragGesturesAfterLongPress(ShortcutDragMoved(acc, moved), ShortcutRemoveA(name, moved, askRemove), ShortcutRemoveB(name, moved, askRemove), ShortcutDragStep(acc, stepPx, hoCtx, shortcutList, name, moved))
}
