package com.norletia.pro.keyboard

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.voice.SpeechToText
import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.util.Locale

/** Voice dictation — tap the keyboard's 🎤 to talk, and the recognised text is typed
  * into the app or web field being edited. */
object NxtVoice {
    var listening by mutableStateOf(false); internal set
    var partial by mutableStateOf("");      internal set
    /** Last recogniser error (cleared on next start). */
    var lastError by mutableStateOf<String?>(null); internal set
    private var stt: SpeechToText? = null
    // The field the mic was pressed in — the recognition callback falls back to it
    // when no field is focused anymore.
    internal var captured: NxtKb.Target? = null

    fun langTag(l: KbLang): String = l.voiceTag

    fun keyLabel(listening: Boolean): String = if (listening) "● Stop" else "🎤"

    /** Pure: the text to insert for dictated speech, with a separating space when the
     *  existing text doesn't end in whitespace. */
    fun joinText(before: String?, heard: String): String {
        // Surrounding whitespace from the recogniser is dropped; blank speech yields "" and
        // nothing is inserted.
        val h = heard.trim()
        if (h.isEmpty()) return ""
        val b = before ?: ""
        // A space is added only after a non-space character: "hi" + "there" gives " there", while
        // "hi " gives "there".
        return if (b.isNotEmpty() && !b.last().isWhitespace()) " $h" else h
    }

    /** Walks the context wrappers until an Activity is found. */
    fun activityOf(c: Context?): Activity? {
        var cur = c
        // A null or non-wrapper context ends the walk and returns null.
        while (cur is ContextWrapper) {
            if (cur is Activity) return cur
            cur = cur.baseContext
        }
        return null
    }

    /** Receive a dictated phrase and deliver it as committed text to the current (or
     *  captured) in-app or web field. Returns what was committed. */
    fun deliver(heard: String, into: NxtKb.Target?): String {
        // Prefer the live focused field over the snapshot; fall back to the capture.
        val t = NxtKb.target ?: into ?: return ""
        // Text before the caret, clamped so a stale offset can't make take() throw; a missing web
        // field gives null, which joinText treats as empty.
        val before = when (t) {
            is NxtKb.Target.App -> t.value.text.take(t.value.selection.start.coerceIn(0, t.value.text.length))
            // Nothing is read back from password fields.
            is NxtKb.Target.Web -> NxtKb.field?.let { f ->
                if (f.password) "" else f.text.take(f.caret.coerceIn(0, f.text.length))
            }
        }
        val text = joinText(before, heard)
        if (text.isEmpty()) return ""
        NxtKb.insertInto(t, text)
        return text
    }

    /** 🎤 entry: dictate into the keyboard's current field; runs [fallback] when no recogniser is available. */
    fun start(act: Activity, fallback: () -> Unit) {
        captured = NxtKb.target
        // One recogniser is built lazily and reused by later starts.
        val recognizer = stt ?: SpeechToText(act).also { stt = it }
        if (!recognizer.isAvailable()) { fallback(); return }
        lastError = null
        partial = ""
        listening = true
        NxtKb.bump()
        recognizer.start(
            langTag(NxtKb.engine.lang),
            { partial = it; NxtKb.bump() },
            { final -> listening = false; partial = ""; deliver(final, captured); captured = null; NxtKb.bump() },
            { m -> listening = false; partial = ""; lastError = m; captured = null; NxtKb.bump()
                // State is already reset before the toast, and a failing toast is swallowed.
                runCatching { Toast.makeText(act, m, Toast.LENGTH_SHORT).show() } }
        )
    }

    /**
     * Resets the listening state even if stopping throws; captured is left untouched.
     */
    fun stop() { runCatching { stt?.stop() }; listening = false; partial = "" }

    /**
     * Intent for the system speech screen, using the same language tag as the live recogniser.
     */
    fun fallbackIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, langTag(NxtKb.engine.lang))
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now")
    }

    /** True only when this phone can actually run on-device recognition. */
    fun isAvailable(ctx: Context): Boolean = runCatching {
        // A throwing availability check counts as unavailable and leads to onFallback.
        SpeechRecognizer.isRecognitionAvailable(ctx)
    }.getOrDefault(false)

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
