/*
 * Speech-search support: VoiceSearchAction is a callback that passes its launcher and context to
 * startVoice. VoiceSearch builds the free-form recognizer intent with a spoken prompt and reads
 * the first transcript from the returned data.
 */
package com.norletia.pro.music

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

private class VoiceSearchAction(private val voice: ManagedActivityResultLauncher<Intent, ActivityResult>, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        startVoice(voice, ctx)
    }
}

/**
 * Stateless helpers; result gives null when data is null, has no results list, or the list is
 * empty.
 */
object VoiceSearch {
    /** System speech intent with a free-form language model. */
    fun intent(): android.content.Intent =
        android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Say a song, artist or album")

    /** First recognised utterance from the launcher result. */
    fun result(data: android.content.Intent?): String? =
        data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
}
