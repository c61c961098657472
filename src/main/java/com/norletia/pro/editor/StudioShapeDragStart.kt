package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/** Khoi dong 1 shape-drag bang cach ghi lai offset bat dau vao ref holder. */
internal class StudioShapeDragStart(
    private val startOffset: Ref.ObjectRef<Offset>,
    private val shapeDragState: MutableState<Pair<Offset, Offset>?>,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        // The ref holds the fixed start for later updates, and the zero-length pair shows a
        // preview at once.
        startOffset.element = offset
        ImageEditorActivity.writeShapeDrag(shapeDragState, offset to offset)
    }
}
