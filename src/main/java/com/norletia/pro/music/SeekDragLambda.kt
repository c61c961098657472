/*
 * Maps a drag's x position to a track position proportional to the bar width. The result is
 * clamped to 0..dur and passed to onSeek.
 */
package com.norletia.pro.music

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekDragLambda(private val dur: Long, private val onSeek: (Long) -> Unit, private val scope: PointerInputScope) : (PointerInputChange, Offset) -> Unit {
  /**
   * No seek happens while dur is 0 or below. For example, x=150 on a 300-wide bar with dur 60000
   * gives 30000.
   */
  override fun invoke(c: PointerInputChange, drag: Offset) { c.consume(); if (dur > 0) onSeek((c.position.x / scope.size.width * dur).toLong().coerceIn(0, dur)) }
}
