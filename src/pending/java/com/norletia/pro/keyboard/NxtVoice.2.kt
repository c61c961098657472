package com.norletia.pro.keyboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Tap-to-talk speech-to-text for the NXTBOARD `MIC` key.
 *
 * Primary path: the on-device [SpeechRecognizer] ([RecognizerIntent.EXTRA_PREFER_OFFLINE])
 * run through the MIC key's runtime RECORD_AUDIO permission flow.
 *
 * Fallback: if SpeechRecognizer is unusable on this device, Google's
 * voice-typing dialog ([RecognizerIntent.ACTION_RECOGNIZE_SPEECH]) is offered
 * in-flow when an Activity host is available; otherwise a toast explains why.
 */
object NxtVoice {
    /**
     * SpeechRecognizer must be created and driven on the main thread, so every touch of sr and
     * listening goes through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most one recognizer is kept; start destroys the old one before making the next, and stop
     * leaves it for that destroy.
     */
    private var sr: SpeechRecognizer? = null
    /**
     * Becomes true only at onReadyForSpeech, so a tap between start and ready starts again rather
     * than stopping.
     */
    var listening: Boolean = false
        private set

    /**
     * Deliver a recognized [phrase]. Targets the freeze [target] when present,
     * else the IME's InputConnection; toasts when there's nothing to type into
     * instead of a silent drop.
     */
    fun deliver(phrase: String, target: NxtKb.Target?) {
        if (phrase.isBlank()) return
        if (target != null) {
            NxtKb.append(target, phrase)
        } else if (!NxtKb.commitText(phrase)) {
            // With no service there is no context to toast with, so the phrase is dropped
            // silently.
            toast(
                NxtKb.service ?: return,
                "Tap a text field first — voice types into it",
            )
        }
    }

    /**
     * Preferred host for the voice-typing UI: the Activity showing right now,
     * else the keyboard's own Activity; null when neither exists.
     */
    fun currentActivity(): Activity? = NxtKb.app.current() ?: NxtKb.activity

    /** True when voice-typing UI can launch *somewhere* we can drive. */
    fun hasActivity(): Boolean =
        currentActivity() != null || NxtKb.service != null

    /**
     * Unwrap a [Context] (often a ContextThemeWrapper) to the hosting Activity,
     * or null when there is none.
     */
    fun activityOf(ctx: Context): Activity? {
        var c: Context? = ctx
        // Walks the baseContext chain and returns the first Activity; a chain ending in a plain
        // Context yields null.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return c as? Activity
    }

    /**
     * Capability probe + launch of Google's voice-typing dialog, for when the
     * on-device [SpeechRecognizer] is unusable. Two cases:
     *   * no recognition services at all → open Play and toast an install hint;
     *   * a service exists → try ACTION_RECOGNIZE_SPEECH, toasting when nothing
     *     resolves it.
     */
    fun presentFallback(ctx: Context, onStart: () -> Unit) {
        val pm = ctx.packageManager
        // A failing query counts as no services, which sends the user to Play.
        val services = runCatching {
            pm.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
        }.getOrDefault(emptyList())
        if (services.isEmpty()) {
            // Opening Play is best effort; the install hint is toasted either way.
            runCatching {
                // NEW_TASK is required because ctx may be a Service or other non-Activity context.
                ctx.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.tts"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            toast(
                ctx,
                "Voice needs Google's speech engine — install \"Speech Recognition & Synthesis\" (opened in Play), then tap again",
            )
            return
        }
        val intent = fallbackIntent()
        try {
            if (intent.resolveActivity(pm) != null) {
                // Runs before startActivity, so onStart has already fired if the launch throws and
                // only the toast follows.
                onStart()
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                toast(
                    ctx,
                    "Voice typing is not available on this phone",
                )
            }
        } catch (_: Throwable) {
            toast(ctx, "Voice typing is not available on this phone")
        }
    }

    /** Google voice-typing dialog intent (launched via startActivityForResult). */
    fun fallbackIntent(): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Talk")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        }

    /** True only when this phone can actually run on-device recognition. */
    fun isAvailable(ctx: Context): Boolean = runCatching {
        // A throwing availability check counts as unavailable and leads to onFallback.
        SpeechRecognizer.isRecognitionAvailable(ctx)
    }.getOrDefault(false)

    /**
     * Start listening (caller has already verified RECORD_AUDIO; if SpeechRecognizer
     * is unusable this calls [onFallback] instead). A second tap stops, see [stop].
     */
    fun start(ctx: Context, onFallback: () -> Unit) {
        // This check and onFallback run on the caller's thread; only the recognizer work is
        // posted.
        if (!isAvailable(ctx)) {
            onFallback()
            return
        }
        main.post {
            try {
                // Destroy the previous recognizer first so two never hold the mic; a repeated
                // start restarts listening.
                sr?.destroy()
                sr = SpeechRecognizer.createSpeechRecognizer(ctx).also { rec ->
                    rec.setRecognitionListener(object : RecognitionListener {
                        override fun onReadyForSpeech(p: Bundle?) {
                            listening = true
                        }

                        // Partial results and audio levels are ignored; only the final result is
                        // typed.
                        override fun onBeginningOfSpeech() {}
                        override fun onBufferReceived(p: ByteArray?) {}
                        override fun onRmsChanged(r: Float) {}
                        override fun onEvent(e: Int, p: Bundle?) {}
                        override fun onPartialResults(p: Bundle?) {}
                        // Cleared before results arrive, so a tap in that gap starts a new listen
                        // instead of stopping.
                        override fun onEndOfSpeech() { listening = false }

                        override fun onResults(r: Bundle?) {
                            listening = false
                            // A missing bundle or empty list yields "" and nothing is typed.
                            val phrase = r
                                ?.getStringArrayList(
                                    SpeechRecognizer.RESULTS_RECOGNITION,
                                )
                                ?.firstOrNull().orEmpty()
                            if (phrase.isNotBlank()) {
                                // Same path as a typed line.
                                val t = NxtKb.target
                                // The target is read when the result arrives, unlike the dialog
                                // path, which captures it at launch.
                                if (t != null) {
                                    NxtKb.append(t, phrase)
                                } else {
                                    NxtKb.say(phrase)
                                }
                            }
                        }

                        override fun onError(e: Int) {
                            listening = false
                            // Genuine failures get a toast; NO_MATCH /
                            // nobody-spoke are benign.
                            val benign = e ==
                                SpeechRecognizer.ERROR_NO_MATCH ||
                                e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                            // ERROR_SPEECH_TIMEOUT means nobody spoke, so neither it nor NO_MATCH
                            // is toasted.
                            if (!benign) toast(
                                ctx,
                                when (e) {
                                    SpeechRecognizer.ERROR_AUDIO ->
                                        "Voice: microphone busy or blocked"
                                    SpeechRecognizer
                                        .ERROR_NETWORK_TIMEOUT,
                                    SpeechRecognizer.ERROR_NETWORK ->
                                        "Voice: speech service unreachable" +
                                            " — offline model may still work"
                                    SpeechRecognizer
                                        .ERROR_INSUFFICIENT_PERMISSIONS ->
                                        "Voice: mic permission was denied"
                                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                                        "Voice: recognizer busy, try again"
                                    else -> "Voice: could not recognize" +
                                        " (error $e) — try again"
                                },
                            )
                        }
                    })
                    rec.startListening(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                            putExtra(
                                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                            )
                            putExtra(
                                RecognizerIntent.EXTRA_PREFER_OFFLINE,
                                true,
                            )
                        },
                    )
                }
            } catch (_: Throwable) {
                // SpeechRecognizer unusable on this device — hand off to onFallback.
                listening = false
                onFallback()
            }
        }
    }

    /** Stop a live listen (the MIC's second tap). */
    fun stop() {
        // Posted behind any pending start so the stop lands after the recognizer exists; listening
        // is cleared even if stopListening throws.
        main.post {
            try { sr?.stopListening() } catch (_: Throwable) {}
            listening = false
        }
    }
}

/** Short toast — best effort, never load-bearing. */
private fun toast(c: Context, m: String) {
    // Toast.makeText throws off a looper thread; such failures are swallowed.
    try { Toast.makeText(c, m, Toast.LENGTH_LONG).show() } catch (_: Throwable) {}
}

/**
 * Tap-to-talk glue for the MIC key. A tap runs the RECORD_AUDIO permission
 * flow and then starts listening; a tap during a live listen stops it. Without
 * an Activity host, with the permission denied or with an unusable recognizer,
 * Google's voice-typing dialog is offered instead and its result goes to
 * [NxtVoice.deliver]. Returns the MIC tap lambda.
 */
@Composable
fun rememberNxtVoiceTap(): () -> Unit {
    val ctx = LocalContext.current
    // Activity hosting this composition; null when the context has none.
    val act = remember(ctx) { NxtVoice.activityOf(ctx) }
    // Target captured when the dialog is launched, consumed by its result.
    var pending by remember { mutableStateOf<NxtKb.Target?>(null) }
    val sys =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { r ->
            val phrase = r.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull().orEmpty()
            if (phrase.isNotBlank()) {
                NxtVoice.deliver(phrase, pending)
            }
            // Cleared after every result, including a cancelled dialog with no data.
            pending = null
        }
    // Offer Google's voice-typing dialog in-flow; toast when it can't launch.
    val fallback: () -> Unit = {
        val intent = NxtVoice.fallbackIntent()
        val okResolve =
            act != null &&
                try {
                    // Any exception while resolving counts as no handler, so the user gets the
                    // toast.
                    intent.resolveActivity(
                        act.packageManager,
                    ) != null
                } catch (_: Throwable) {
                    false
                }
        if (okResolve) {
            // Captured before launch so the result goes where the user was typing even if
            // NxtKb.target changes meanwhile.
            pending = NxtKb.target
            try {
                sys.launch(intent)
            } catch (_: Throwable) {
                // Launch failure: drop the pending target and say so.
                pending = null
                toast(ctx, "Voice typing is not available on this phone")
            }
        } else {
            // With act null this branch always runs, so without a host the fallback only toasts.
            toast(
                act ?: ctx,
                "Voice typing is not available on this phone \u2014 install / enable Google voice typing (Speech Recognition & Synthesis)",
            )
        }
    }
    val perm =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted && act != null) {
                NxtVoice.start(act, fallback)
            } else if (!granted) {
                // On denial the dialog is offered instead, since it does not need this app's
                // RECORD_AUDIO grant.
                fallback()
            }
        }
    // Keyed on Unit so it runs once; leaving the composition stops a live listen.
    DisposableEffect(Unit) {
        onDispose {
            if (NxtVoice.listening) NxtVoice.stop()
        }
    }
    return {
        if (NxtVoice.listening) {
            NxtVoice.stop()
        } else {
            val host = act
            if (host == null) {
                fallback()
            } else if (
                ContextCompat.checkSelfPermission(
                    host,
                    Manifest.permission.RECORD_AUDIO,
                ) ==
                    PackageManager.PERMISSION_GRANTED
            ) {
                NxtVoice.start(host, fallback)
            } else {
                // contract failures -> fallback UI, never the crash.
                try {
                    // launch can throw when no result registry is attached; that case falls back
                    // instead of crashing.
                    perm.launch(Manifest.permission.RECORD_AUDIO)
                } catch (_: Throwable) {
                    fallback()
                }
            }
        }
    }
}
