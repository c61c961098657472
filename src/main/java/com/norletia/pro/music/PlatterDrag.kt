/*
 * Turns each platter drag move into a signed change of angle around the centre. It adds that
 * change to the hold state and passes it to MusicEngine.jog. The last angle must first be seeded
 * by PlatterDragStart.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.math.atan2

internal class PlatterDrag(private val scope: PointerInputScope, private val last: Ref.FloatRef, private val hold: MutableState<Float>) : (PointerInputChange, Offset) -> Unit {
  override fun invoke(c: PointerInputChange, drag: Offset) {
    c.consume()
    // Degrees run from -180 to 180, measured from the centre of the pointer area.
    val ang = Math.toDegrees(atan2(c.position.y - scope.size.height / 2.0, c.position.x - scope.size.width / 2.0)).toFloat()
    // For example, moving from 170 to -170 gives -340, which wraps to +20.
    val d = ang - last.element
    // Keep the angle delta within ±180° when crossing the atan2 seam
    val wrapped = if (d > 180f) d - 360f else if (d < -180f) d + 360f else d
    last.element = ang
    hold.value = hold.value + wrapped
    MusicEngine.jog(wrapped)
  }
}
