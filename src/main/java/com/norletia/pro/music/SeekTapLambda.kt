/*
 * Converts a tap's x position into a proportional position within dur for onSeek. Taps are ignored
 * when dur is not positive.
 */
package com.norletia.pro.music

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekTapLambda(private val dur: Long, private val onSeek: (Long) -> Unit, private val scope: PointerInputScope) : (Offset) -> Unit {
  /**
   * Unlike the drag handler, this result is not clamped.
   */
  override fun invoke(o: Offset) { if (dur > 0) onSeek((o.x / scope.size.width * dur).toLong()) }
}
