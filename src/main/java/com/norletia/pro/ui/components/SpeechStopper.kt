package com.norletia.pro.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.norletia.pro.voice.SpeechToText

/**
 * Disposer do DisposableEffect: pára a escuta; qualquer erro ao parar é ignorado.
 */
internal class SpeechStopper(private val stt: SpeechToText?) : DisposableEffectResult {
    override fun dispose() {
        // stt may be null, and a throwing stop() must not break disposal of the effect.
        runCatching { stt?.stop() }
    }
}
