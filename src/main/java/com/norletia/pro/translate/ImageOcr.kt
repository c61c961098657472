package com.norletia.pro.translate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.HashMap
import kotlinx.coroutines.tasks.await

/**
 * OCR with ML Kit's text recognition models, chosen by the page language.
 * Each text block's bounding box is kept so the translation can be drawn
 * back onto the image.
 */
object ImageOcr {
    data class Block(val l: Int, val t: Int, val r: Int, val b: Int, val text: String)
    data class Result(val width: Int, val height: Int, val blocks: List<Block>, val script: String)

    // One cached recognizer per script.
    private val recognizers = HashMap<String, TextRecognizer>()
    /**
     * Locked because recognize may run on several coroutines at once.
     */
    private fun recognizer(script: String): TextRecognizer = synchronized(recognizers) {
        recognizers.getOrPut(script) {
            when (script) {
                "Latin" -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                "Chinese" -> TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
                "Japanese" -> TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
                "Korean" -> TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
                "Devanagari" -> TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build())
                else -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            }
        }
    }

    /** Recognition order, biased by the page language hint. */
    fun scriptOrder(pageLang: String?): List<String> {
        val l = (pageLang ?: "").lowercase()
        val primary = when {
            l.startsWith("hi") || l.startsWith("mr") || l.startsWith("ne") ||
                l.startsWith("sa") || l.startsWith("kok") || l.startsWith("mai") -> "Devanagari"
            l.startsWith("zh") -> "Chinese"; l.startsWith("ja") -> "Japanese"
            l.startsWith("ko") -> "Korean"
            else -> "Latin"
        }
        // distinct() drops the second copy of primary; "ja-JP" gives Japanese, Latin, Korean,
        // Chinese, Devanagari.
        return listOf(primary, "Latin", "Japanese", "Korean", "Chinese", "Devanagari").distinct()
    }

    fun decode(bytes: ByteArray, maxSide: Int = 1600): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // The bounds pass decodes no pixels; a size of zero or less means the bytes are not an
        // image, so return null.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var s = 1
        // Halve until the long side fits, keeping inSampleSize a power of two; a 4000x3000 image
        // with maxSide 1600 gets s = 4 and decodes near 1000x750.
        while (maxOf(opts.outWidth, opts.outHeight) / s > maxSide) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
    }

    private fun letters(t: Text) = t.text.count { it.isLetter() }

    /** True if at least two words of three or more Latin letters contain a
     *  vowel, which garbled OCR output rarely has. */
    fun latinLooksReal(s: String): Boolean {
        val words = Regex("[A-Za-zÀ-ɏ]{3,}").findAll(s)
        var withVowel = 0
        for (w in words) if (w.value.any { it.lowercaseChar() in "aeiouyàáâãäåèéêëìíîïòóôõöùúûü" }) withVowel++
        return withVowel >= 2
    }

    /** Counts the characters of [s] that belong to [script] itself. Used to
     *  prefer the correct script's model over one that merely read more letters. */
    fun nativeLetters(script: String, s: String): Int = s.count {
        when (script) {
            "Korean" -> it in '\uAC00'..'\uD7AF' || it in '\u1100'..'\u11FF' || it in '\u3130'..'\u318F'
            "Chinese" -> it in '\u4E00'..'\u9FFF' || it in '\u3400'..'\u4DBF'
            "Japanese" -> it in '\u3040'..'\u30FF' || it in '\u4E00'..'\u9FFF' || it in '\uFF66'..'\uFF9F'
            "Devanagari" -> it in '\u0900'..'\u097F'
            else -> it.isLetter() && it.code < 0x0250 // Latin
        }
    }

    private fun requestModel(ctx: Context?, script: String) {
        if (ctx == null) return
        try {
            // Fire-and-forget: errors are swallowed and this call does not retry recognition.
            val req = ModuleInstallRequest.newBuilder().addApi(recognizer(script)).build()
            ModuleInstall.getClient(ctx).installModules(req)
        } catch (_: Throwable) {}
    }

    /**
     * Recognize [bmp]. The models are tried in [scriptOrder]; a non-Latin
     * model is accepted as soon as it yields enough text of its own script,
     * and a Latin result only once it looks like real words.
     */
    suspend fun recognize(bmp: Bitmap, pageLang: String?, ctx: Context? = null): Result {
        // Rotation 0: the bitmap is taken as upright.
        val input = InputImage.fromBitmap(bmp, 0)
        val order = scriptOrder(pageLang)
        val nonLatinHint = order.first() != "Latin"
        var best: Text? = null
        var bestScript = "Latin"
        var bestScore = -1
        var firstErr: Exception? = null
        for ((idx, script) in order.withIndex()) {
            try {
                val t = recognizer(script).process(input).await()
                // A non-Latin script's own characters count double against Latin.
                val s = nativeLetters(script, t.text) * if (script == "Latin") 1 else 2
                // Strictly greater, so on a tie the script tried earlier keeps the lead.
                if (s > bestScore) { best = t; bestScore = s; bestScript = script }
                // Early exit: a non-Latin model found at least four characters
                // of its own script.
                if (script != "Latin" && nativeLetters(script, t.text) >= 4) break
                // Non-Latin page and the first model already read some letters
                // → it's the answer, stop here.
                if (nonLatinHint && idx == 0 && letters(t) >= 4) break
            } catch (e: Exception) {
                // Overwritten on each failure, so this holds the most recent exception.
                firstErr = e
                val msg = (e.message ?: "") + e.javaClass.name
                // The class name is part of msg, so a match on it also triggers the request; Latin
                // never requests a download.
                if (script != "Latin" && (msg.contains("download", true) ||
                        msg.contains("unavailable", true) || msg.contains("MlKit"))) requestModel(ctx, script)
            }
            // Accept a Latin best result only once it has real words; otherwise
            // keep trying other scripts and settle for the best after four tries.
            if (idx >= 1 && bestScript == "Latin" && latinLooksReal(best?.text ?: "")) break
            // Indices 0 to 3 are four tries; best is set by any successful call, since every score
            // beats -1.
            if (idx >= 3 && best != null) break
        }
        // Only reached with no result when every model threw.
        val t = best ?: throw (firstErr ?: IllegalStateException("OCR unavailable"))
        val blocks = t.textBlocks.mapNotNull { b ->
            val bb = b.boundingBox ?: return@mapNotNull null
            val txt = b.text.replace('\n', ' ').trim()
            // Drops blocks of digits or punctuation with fewer than two letters.
            if (txt.count { it.isLetter() } < 2) return@mapNotNull null
            Block(bb.left, bb.top, bb.right, bb.bottom, txt)
        }
        // Block coordinates are in pixels of this bitmap, which may be smaller than the original
        // after decode().
        return Result(bmp.width, bmp.height, blocks, bestScript)
    }
}
