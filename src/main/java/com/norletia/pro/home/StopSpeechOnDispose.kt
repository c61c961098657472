/*
 * Stops the speech recognizer, if one was given, when the effect is disposed; with a null
 * recognizer, disposal does nothing.
 */
package com.norletia.pro.home

import androidx.compose.runtime.DisposableEffectResult
import com.norletia.pro.voice.SpeechToText

class StopSpeechOnDispose(
    private val speech: SpeechToText?,
) : DisposableEffectResult {
    override fun dispose() {
        speech?.stop()
    }
}
