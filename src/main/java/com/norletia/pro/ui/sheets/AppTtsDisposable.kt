package com.norletia.pro.ui.sheets

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

// Stops and shuts down the engine when the effect is disposed.
internal class AppTtsDisposable(
    private val engine: Ref.ObjectRef<TextToSpeech?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop runs before shutdown so queued speech is cut off first; a null engine makes both
        // calls no-ops.
        engine.element?.stop()
        engine.element?.shutdown()
    }
}
