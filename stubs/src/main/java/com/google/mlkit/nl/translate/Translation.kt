// Stand-in for ML Kit on-device translation (com.google.mlkit:translate), which no registry here serves: the
// members the app calls. The language table is real; the translation models are downloaded by Play services on a
// device, which this machine lacks, so downloading a model fails and the caller takes its fallback.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

object TranslateLanguage {
    const val AFRIKAANS = "af"; const val ARABIC = "ar"; const val BELARUSIAN = "be"; const val BULGARIAN = "bg"
    const val BENGALI = "bn"; const val CATALAN = "ca"; const val CZECH = "cs"; const val WELSH = "cy"
    const val DANISH = "da"; const val GERMAN = "de"; const val GREEK = "el"; const val ENGLISH = "en"
    const val ESPERANTO = "eo"; const val SPANISH = "es"; const val ESTONIAN = "et"; const val PERSIAN = "fa"
    const val FINNISH = "fi"; const val FRENCH = "fr"; const val IRISH = "ga"; const val GALICIAN = "gl"
    const val GUJARATI = "gu"; const val HEBREW = "he"; const val HINDI = "hi"; const val CROATIAN = "hr"
    const val HAITIAN_CREOLE = "ht"; const val HUNGARIAN = "hu"; const val INDONESIAN = "id"; const val ICELANDIC = "is"
    const val ITALIAN = "it"; const val JAPANESE = "ja"; const val GEORGIAN = "ka"; const val KANNADA = "kn"
    const val KOREAN = "ko"; const val LITHUANIAN = "lt"; const val LATVIAN = "lv"; const val MACEDONIAN = "mk"
    const val MARATHI = "mr"; const val MALAY = "ms"; const val MALTESE = "mt"; const val DUTCH = "nl"
    const val NORWEGIAN = "no"; const val POLISH = "pl"; const val PORTUGUESE = "pt"; const val ROMANIAN = "ro"
    const val RUSSIAN = "ru"; const val SLOVAK = "sk"; const val SLOVENIAN = "sl"; const val ALBANIAN = "sq"
    const val SWEDISH = "sv"; const val SWAHILI = "sw"; const val TAMIL = "ta"; const val TELUGU = "te"
    const val THAI = "th"; const val TAGALOG = "tl"; const val TURKISH = "tr"; const val UKRAINIAN = "uk"
    const val URDU = "ur"; const val VIETNAMESE = "vi"; const val CHINESE = "zh"

    private val ALL = setOf(AFRIKAANS, ARABIC, BELARUSIAN, BULGARIAN, BENGALI, CATALAN, CZECH, WELSH, DANISH, GERMAN,
        GREEK, ENGLISH, ESPERANTO, SPANISH, ESTONIAN, PERSIAN, FINNISH, FRENCH, IRISH, GALICIAN, GUJARATI, HEBREW, HINDI,
        CROATIAN, HAITIAN_CREOLE, HUNGARIAN, INDONESIAN, ICELANDIC, ITALIAN, JAPANESE, GEORGIAN, KANNADA, KOREAN,
        LITHUANIAN, LATVIAN, MACEDONIAN, MARATHI, MALAY, MALTESE, DUTCH, NORWEGIAN, POLISH, PORTUGUESE, ROMANIAN,
        RUSSIAN, SLOVAK, SLOVENIAN, ALBANIAN, SWEDISH, SWAHILI, TAMIL, TELUGU, THAI, TAGALOG, TURKISH, UKRAINIAN, URDU,
        VIETNAMESE, CHINESE)

    @JvmStatic fun getAllLanguages(): List<String> = ALL.sorted()

    /** The supported code for a BCP-47 tag's language, or null. */
    @JvmStatic fun fromLanguageTag(tag: String): String? = tag.substringBefore('-').lowercase().takeIf { it in ALL }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source: String? = null
        private var target: String? = null
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(requireNotNull(source), requireNotNull(target))
    }
}

class Translator internal constructor(val options: TranslatorOptions) : Closeable {
    private fun noModel() = MlKitException(
        "Translation model ${options.sourceLanguage}→${options.targetLanguage} is unavailable: no Play services to download it",
        MlKitException.UNAVAILABLE)

    /**
     * Both overloads return a task that has already failed with an MlKitException of code
     * UNAVAILABLE, and the conditions are ignored; ML Kit instead downloads the language pair's
     * model through Play services and completes once the model is on the device.
     */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(noModel())
    fun downloadModelIfNeeded(): Task<Void> = Tasks.forException(noModel())
    /**
     * This stub always returns a failed task, unlike ML Kit, which translates the text on the
     * device once the model is downloaded.
     */
    fun translate(text: String): Task<String> = Tasks.forException(noModel())
    override fun close() {}
}

object Translation {
    @JvmStatic fun getClient(options: TranslatorOptions) = Translator(options)
}
