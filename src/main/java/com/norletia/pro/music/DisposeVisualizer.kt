/*
 * Turns off and releases whatever Visualizer the shared reference holds when the effect is
 * disposed. A null reference does nothing, and errors are swallowed so disposal cannot throw.
 */
package com.norletia.pro.music

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class DisposeVisualizer(private val ref: Ref.ObjectRef<android.media.audiofx.Visualizer?>) : DisposableEffectResult {
  override fun dispose() {
    try {
      ref.element?.setEnabled(false)
      ref.element?.release()
    } catch (_: Throwable) {}
  }
}
