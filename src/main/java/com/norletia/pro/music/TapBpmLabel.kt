/*
 * Row content that shows the BPM MusicDj.bpmFromTaps derives from recorded tap times. While that
 * value is zero or below, it shows a plain label.
 */
package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TapBpmLabel(private val taps: MutableState<List<Long>>) {
  @Composable
  internal operator fun invoke(@Suppress("UNUSED_PARAMETER") a: RowScope) {
    val bpm = MusicDj.bpmFromTaps(taps.value)
    Text(if (bpm > 0) "Tap BPM: $bpm" else "Tap BPM")
  }
}
