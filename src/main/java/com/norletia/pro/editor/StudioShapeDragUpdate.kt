/*
 * During a drag, the recorded start is paired with the latest pointer to give the shape preview.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/** Capture điểm cuối của shape drag tai vi tri pointer hien tai. */
internal class StudioShapeDragUpdate(
    private val startOffset: Ref.ObjectRef<Offset>,
    private val shapeDragState: MutableState<Pair<Offset, Offset>?>,
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(ch: PointerInputChange, offset: Offset) {
        ch.consume()
        // The absolute ch.position is stored. The offset argument is ignored.
        ImageEditorActivity.writeShapeDrag(shapeDragState, startOffset.element to ch.position)
    }
}
