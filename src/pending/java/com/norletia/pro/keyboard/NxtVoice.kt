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
}
