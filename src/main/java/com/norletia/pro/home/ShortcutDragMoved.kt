/*
 * Drag-start handler that zeroes the shared accumulator and clears moved, so each long-press drag
 * counts from zero and can still lead to a removal request.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

@Suppress("FunctionName")
internal class ShortcutDragMoved(private val acc: Ref.FloatRef, private val moved: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { acc.element = 0f; moved.value = false }
}
