/*
 * Wraps Android's SpeechRecognizer to capture one spoken utterance and hand its text to caller
 * callbacks. start checks permission and availability on the calling thread, then on the main
 * thread tears down any earlier session, builds a new recognizer whose listener forwards the top
 * partial and final hypotheses, and starts listening with a free-form intent. The recognizer field
 * is the only shared state, and it is touched only on the main thread, either directly or through
 * the main-looper handler. stop releases it the same way.
 */
package com.norletia.pro.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.norletia.pro.lang.LangCodes
import java.util.Locale

/**
 * Native Android speech-to-text using [SpeechRecognizer]. Listening is
 * system-managed. Calls made off the main thread are posted to it.
 */
class SpeechToText(private val activity: Activity) {

    /**
     * Bound to the main looper so start and stop can post their work there when called from
     * another thread, because SpeechRecognizer must be driven from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The live session between start and stop, or null when none exists; each start replaces it.
     */
    private var recognizer: SpeechRecognizer? = null

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun isAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(activity)

    /**
     * @param languageTag BCP-47 tag to recognise in: "en", "bn", "hi", "ur",
     *   "ar", "zh", "ja", or a regional "bn-IN". Defaults to the device locale.
     */
    fun start(
        languageTag: String = Locale.getDefault().toLanguageTag(),
        onPartial: (String) -> Unit = {},
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // These checks run on the caller's thread, so onError can fire synchronously there, even
        // off the main thread, before anything is posted.
        if (!hasPermission()) {
            onError("Microphone permission required"); return
        }
        if (!isAvailable()) {
            onError("Speech recognition not available on this device"); return
        }
        val run = Runnable {
          try {
            // Releasing the previous session first means at most one recognizer from this instance
            // is listening at a time.
            stopInternal()
            val sr = SpeechRecognizer.createSpeechRecognizer(activity)
            recognizer = sr
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {
                    // Only the first hypothesis is used, and blank partials are dropped, so
                    // onPartial never receives an empty string.
                    val t = partialResults
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull().orEmpty()
                    if (t.isNotBlank()) onPartial(t)
                }
                override fun onResults(results: Bundle?) {
                    val t = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull().orEmpty()
                    // A missing or blank final result is reported through onError, so the caller's
                    // onResult only ever sees non-blank text.
                    if (t.isNotBlank()) onResult(t) else onError("No speech heard")
                }
                override fun onError(error: Int) {
                    onError(
                        when (error) {
                            1, 2 -> "Network error — check connection" // NETWORK_TIMEOUT / NETWORK
                            3 -> "Audio recording error"
                            4 -> "Speech server error"
                            5 -> "Speech client error — try again"
                            6 -> "No speech input — try again"
                            7 -> "No speech matched — try again"
                            8 -> "Recognizer busy — wait a moment"
                            9 -> "Microphone permission required"
                            // ERROR_LANGUAGE_NOT_SUPPORTED / _UNAVAILABLE: the STT language
                            // pack isn't installed, so point at where to add it.
                            12, 13 -> "Voice input for this language isn't installed on the phone — add it in Settings → Google → Voice → Offline speech recognition (or pick another language)"
                            else -> "Speech error $error"
                        }
                    )
                }
            })
            // Blank tags fall back to the device locale before mapping to the recognizer's form.
            val lang = LangCodes.speechTag(languageTag.ifBlank { Locale.getDefault().toLanguageTag() })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to five hypotheses are requested, but the listener reads only the first.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                putExtra("calling_package", activity.packageName)
            }
            sr.startListening(intent)
          } catch (t: Throwable) {
            // Any exception while creating or starting the recognizer goes to onError instead of
            // propagating; a null message becomes the generic text.
            onError(t.message ?: "Failed to start speech recognition")
          }
        }
        // On the main thread the work runs immediately, before start returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else main.post(run)
    }

    fun stop() {
        if (Looper.myLooper() == Looper.getMainLooper()) stopInternal() else main.post { stopInternal() }
    }

    private fun stopInternal() {
        // Each call is wrapped separately so a failure in one still lets the others run, and the
        // field is cleared regardless.
        runCatching { recognizer?.stopListening() }
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
    }
}
