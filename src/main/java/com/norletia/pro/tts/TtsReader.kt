package com.norletia.pro.tts

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Reads text aloud with Android's text-to-speech engine. The text is split
 * into sentence-sized chunks and spoken one utterance at a time via
 * UtteranceProgressListener, so pause/resume/skip land exactly on sentence
 * boundaries. The speaking state is reported through [onState].
 */
class TtsReader(
    private val ctx: Context,
    private val onState: (speaking: Boolean, paused: Boolean, index: Int, total: Int, notice: String?) -> Unit,
) {
    // Engine callbacks are posted to the main looper so chunks/index/speaking/
    // paused are only ever touched from one thread.
    private val main = Handler(Looper.getMainLooper())

    private var tts: TextToSpeech? = null
    private var ready = false
    private var pendingStart = false
    private var chunks: List<String> = emptyList()
    private var index = 0
    private var speaking = false
    private var paused = false

    var rate: Float = 1.0f
        set(value) {
            // The rate is clamped, so 3.0 becomes 2.5 and 0.2 becomes 0.5.
            field = value.coerceIn(0.5f, 2.5f)
            try { tts?.setSpeechRate(field) } catch (_: Throwable) {}
        }

    /** Language tag of the text (e.g. "hi", "pt-BR"), used to choose a voice. */
    var languageTag: String = ""

    // Languages we've already opened the install dialog for this process, so it
    // doesn't pop again on every re-read of the same text.
    private val missingPrompted = LinkedHashSet<String>()

    init {
        try {
            tts = TextToSpeech(ctx.applicationContext) { status ->
                main.post {
                    ready = status == TextToSpeech.SUCCESS
                    if (!ready) {
                        emit("No text-to-speech engine available — install one in Android settings")
                        return@post
                    }
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) {
                            main.post { advance(utteranceId) }
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            main.post { advance(utteranceId) }
                        }
                    })
                    if (pendingStart) {
                        pendingStart = false
                        speakCurrent()
                    }
                }
            }
        } catch (_: Throwable) {
            // With no engine, speakCurrent() returns early and nothing is spoken.
            ready = false
        }
    }

    /** Begin reading [text] from the top (split into sentence chunks). */
    fun start(text: String) {
        chunks = split(text)
        index = 0
        paused = false
        if (chunks.isEmpty()) {
            emit("No readable text on this page")
            return
        }
        speaking = true
        if (!ready) {
            // Engine still initializing — speak as soon as the init callback lands.
            pendingStart = true
            emit(null)
            return
        }
        speakCurrent()
    }

    fun pause() {
        if (!speaking) return
        // Chunks and index are kept, so resume() re-speaks the current chunk from its start.
        paused = true
        speaking = false
        try { tts?.stop() } catch (_: Throwable) {}
        emit(null)
    }

    fun resume() {
        if (chunks.isEmpty()) return
        paused = false
        speaking = true
        speakCurrent()
    }

    fun stop() {
        speaking = false
        paused = false
        pendingStart = false
        chunks = emptyList()
        index = 0
        try { tts?.stop() } catch (_: Throwable) {}
        emit(null)
    }

    fun next() {
        if (chunks.isEmpty()) return
        // At the last chunk, next() stays on it instead of wrapping around.
        index = (index + 1).coerceAtMost(chunks.size - 1)
        if (speaking) speakCurrent() else emit(null)
    }

    fun previous() {
        if (chunks.isEmpty()) return
        index = (index - 1).coerceAtLeast(0)
        if (speaking) speakCurrent() else emit(null)
    }

    fun shutdown() {
        try { tts?.stop(); tts?.shutdown() } catch (_: Throwable) {}
        tts = null
    }

    val hasText: Boolean get() = chunks.isNotEmpty()

    private fun speakCurrent() {
        val engine = tts ?: return
        // An out-of-range index ends reading through stop(), which also clears the chunks.
        if (index !in chunks.indices) { stop(); return }
        try {
            // Match the voice to the text's language; a blank tag uses the
            // system default locale.
            val locale = if (languageTag.isBlank()) Locale.getDefault() else Locale.forLanguageTag(languageTag)
            var missingNotice: String? = null
            val langResult = engine.setLanguage(locale)
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Voice data isn't installed for this language. Tell the user
                // and fall back to the default voice instead of failing silently.
                val name = locale.getDisplayLanguage(java.util.Locale.ENGLISH).ifBlank { languageTag }
                missingNotice = "No $name voice installed — download it in Android Settings → Text-to-speech (opened). Reading with the default voice for now."
                // Open the voice data installer, only once per language per
                // process so it doesn't re-pop every time the text is read again.
                if (index == 0 && languageTag !in missingPrompted) {
                    missingPrompted.add(languageTag)
                    try {
                        ctx.startActivity(
                            Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Throwable) { /* no installer available — notice still shows */ }
                }
                engine.setLanguage(Locale.getDefault())
            }
            engine.setSpeechRate(rate)
            // The utterance id carries the chunk index. advance() strips the same "norletia-" prefix
            // to read it back, so the two must change together.
            val r = engine.speak(chunks[index], TextToSpeech.QUEUE_FLUSH, null, "norletia-$index")
            // The missing-voice notice is emitted only on the first chunk. Later chunks emit null
            // instead.
            if (missingNotice != null && index == 0 && r != TextToSpeech.ERROR) {
                emit(missingNotice)
                return
            }
            if (r == TextToSpeech.ERROR) {
                speaking = false
                emit("Text-to-speech failed — check Android TTS settings")
                return
            }
        } catch (_: Throwable) {
            speaking = false
            emit("Text-to-speech unavailable")
            return
        }
        emit(null)
    }

    private fun advance(utteranceId: String?) {
        // pause() and stop() clear speaking before calling tts.stop(), so callbacks from that
        // interruption are ignored here.
        if (!speaking) return
        // Ignore callbacks for a chunk we've already skipped past (next/previous
        // interrupt mid-utterance and the stale callback can land late).
        val doneIndex = utteranceId?.removePrefix("norletia-")?.toIntOrNull() ?: return
        // Callbacks for any other chunk are stale, because QUEUE_FLUSH from next/previous cut that
        // chunk off.
        if (doneIndex != index) return
        index += 1
        if (index >= chunks.size) {
            speaking = false
            paused = false
            // After the last chunk, index returns to 0 and chunks are kept, so resume() reads
            // again from the top.
            index = 0
            emit(null)
        } else {
            speakCurrent()
        }
    }

    private fun emit(error: String?) {
        onState(speaking, paused, index, chunks.size, error)
    }

    companion object {
        private const val MAX_CHUNK = 350

        /** Split text into sentence-sized chunks of at most [MAX_CHUNK] characters. */
        fun split(text: String): List<String> {
            // Collapsing whitespace first keeps the split pattern and the chunk lengths
            // consistent.
            val clean = text.replace(Regex("\\s+"), " ").trim()
            if (clean.isEmpty()) return emptyList()
            // Break after Latin (.!?), Devanagari danda (।॥), and CJK (。！？) sentence
            // enders — the CJK ones aren't followed by whitespace, so they need their
            // own lookbehind.
            val sentences = clean.split(Regex("(?<=[.!?।॥])\\s+|(?<=[。！？])"))
            val out = ArrayList<String>()
            val buf = StringBuilder()
            for (s in sentences) {
                // The +1 counts the joining space. With 300 chars buffered, a 50-char sentence
                // gives 351 > 350, so the buffer is flushed first.
                if (buf.length + s.length + 1 > MAX_CHUNK && buf.isNotEmpty()) {
                    out.add(buf.toString()); buf.clear()
                }
                // Any sentence over 350 chars already forced the flush above, so order is kept. An
                // 800-char sentence becomes pieces of 350, 350 and 100.
                if (s.length > MAX_CHUNK) {
                    // Hard-wrap a run-on sentence so each chunk stays within MAX_CHUNK.
                    for (piece in s.chunked(MAX_CHUNK)) out.add(piece)
                } else {
                    if (buf.isNotEmpty()) buf.append(' ')
                    buf.append(s)
                }
            }
            if (buf.isNotEmpty()) out.add(buf.toString())
            return out
        }
    }
}
