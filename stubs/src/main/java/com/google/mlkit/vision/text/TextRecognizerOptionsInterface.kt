// Stand-in for ML Kit's text recognizer options interface (com.google.mlkit:text-recognition /
// play-services-mlkit-text-recognition-common), whose recognizer needs a native pipeline this machine can't run;
// see TextRecognition.
package com.google.mlkit.vision.text

import java.util.concurrent.Executor

interface TextRecognizerOptionsInterface {
    fun getLoggingEventId(): Int
    fun getLoggingLanguageOption(): Int
    fun getConfigLabel(): String
    fun getLanguageHint(): String
    fun getLoggingLibraryName(): String
    fun getLoggingLibraryNameForOptionalModule(): String
    fun getModuleId(): String
    fun getExecutor(): Executor?
    fun getIsThickClient(): Boolean

    companion object {
        const val LATIN = 1
        const val LATIN_AND_CHINESE = 2
        const val LATIN_AND_DEVANAGARI = 3
        const val LATIN_AND_JAPANESE = 4
        const val LATIN_AND_KOREAN = 5
    }
}
