/*
 * Turns each non-null FFT capture into n bar levels via MusicDj.barsFromFft. The levels are
 * published to Compose state, and waveform captures are ignored.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class VisualizerCaptureListener(private val n: Int, private val levels: MutableState<FloatArray>) : android.media.audiofx.Visualizer.OnDataCaptureListener {
  override fun onFftDataCapture(v: android.media.audiofx.Visualizer?, fft: ByteArray?, s: Int) {
    if (fft != null) levels.value = MusicDj.barsFromFft(fft, n)
  }

  override fun onWaveFormDataCapture(v: android.media.audiofx.Visualizer?, w: ByteArray?, s: Int) {}
}
