/*
 * Marks the platter as dragged and records the touch-down angle around the centre. PlatterDrag
 * uses this angle as the baseline for its first delta.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.math.atan2

internal class PlatterDragStart(private val scope: PointerInputScope, private val last: Ref.FloatRef, private val dragging: MutableState<Boolean>) : (Offset) -> Unit {
  override fun invoke(o: Offset) {
    dragging.value = true
    // Without this seed, the first move would be measured against the previous gesture's angle.
    last.element = Math.toDegrees(atan2(o.y - scope.size.height / 2.0, o.x - scope.size.width / 2.0)).toFloat()
  }
}
