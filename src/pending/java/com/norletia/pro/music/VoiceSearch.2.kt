package com.norletia.pro.music

/**
 * Launch intent() for a result and pass the returned data to result(). A cancelled or empty result
 * gives null.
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
