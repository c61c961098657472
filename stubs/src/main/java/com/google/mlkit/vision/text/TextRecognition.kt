// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition and the play-services-mlkit text
// recognition libraries), whose recognizer is a native pipeline that can't run on this machine. It hands the image
// to Debian's `tesseract` (packages tesseract-ocr, tesseract-ocr-eng) and reads its TSV output into blocks, lines
// and words with their boxes. Each options' script maps to tesseract's trained data (Latin: eng; Chinese: chi_sim;
// Devanagari: hin; Japanese: jpn; Korean: kor, each with eng as ML Kit's script models also read Latin); when that
// data isn't installed, recognition fails as ML Kit does while its optional module isn't downloaded.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer(options)
}

private class TesseractRecognizer(private val options: TextRecognizerOptionsInterface) : TextRecognizer {
    private val lang = when (options.getLoggingLanguageOption()) {
        TextRecognizerOptionsInterface.LATIN_AND_CHINESE -> "chi_sim+eng"
        TextRecognizerOptionsInterface.LATIN_AND_DEVANAGARI -> "hin+eng"
        TextRecognizerOptionsInterface.LATIN_AND_JAPANESE -> "jpn+eng"
        TextRecognizerOptionsInterface.LATIN_AND_KOREAN -> "kor+eng"
        else -> "eng"
    }

    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature(options.getModuleId(), 1L))

    override fun close() {}

    override fun process(image: InputImage): Task<Text> = Tasks.call(options.getExecutor() ?: POOL) {
        val bmp = image.bitmapInternal
            ?: throw MlKitException("Only bitmap input images are supported here", MlKitException.INVALID_ARGUMENT)
        if (!lang.split('+').all { it in installed }) {
            throw MlKitException("Waiting for the text optional module to be downloaded. Please wait.", MlKitException.UNAVAILABLE)
        }
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", lang, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readLines()
            if (p.waitFor() != 0) throw MlKitException("Failed to run text recognizer", MlKitException.INTERNAL)
            parse(tsv)
        } finally { png.delete() }
    }

    /** tesseract's TSV: level (2 block, 4 line, 5 word), page, block, paragraph, line, word, left, top, width, height, conf, text. */
    private fun parse(rows: List<String>): Text {
        val cells = rows.drop(1).map { it.split('\t') }.filter { it.size >= 12 }
        fun box(c: List<String>): Rect { val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }; return Rect(l, t, l + w, t + h) }
        val blocks = cells.filter { it[0] == "2" }.mapNotNull { b ->
            val lines = cells.filter { it[0] == "4" && it[2] == b[2] }.mapNotNull { l ->
                val words = cells.filter { it[0] == "5" && it.subList(2, 5) == l.subList(2, 5) && it[11].isNotBlank() }
                    .map { Text.Element(it[11].trim(), box(it), it[10].toFloat() / 100f) }
                if (words.isEmpty()) null else Text.Line(words, box(l), words.map { it.confidence }.average().toFloat())
            }
            if (lines.isEmpty()) null else Text.TextBlock(lines, box(b), "und")
        }
        return Text(blocks)
    }

    companion object {
        private val POOL = Executors.newCachedThreadPool { r -> Thread(r, "text-recognition").apply { isDaemon = true } }
        /** The trained data tesseract has here (`tesseract --list-langs`); none when tesseract isn't installed. */
        private val installed: Set<String> by lazy {
            runCatching {
                val p = ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start()
                p.inputStream.bufferedReader().readLines().drop(1).map { it.trim() }.toSet().also { p.waitFor() }
            }.getOrDefault(emptySet())
        }
    }
}
