// Stand-in for ML Kit's Latin text recognition options (play-services-mlkit-text-recognition); see TextRecognition.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

/**
 * This stub has no Builder, unlike ML Kit, which builds these options with
 * TextRecognizerOptions.Builder.
 */
class TextRecognizerOptions(private val executor: Executor?, private val configLabel: String) : TextRecognizerOptionsInterface {
    override fun getLoggingEventId() = 1
    override fun getLoggingLanguageOption() = TextRecognizerOptionsInterface.LATIN
    override fun getConfigLabel() = configLabel
    override fun getLanguageHint() = ""
    override fun getLoggingLibraryName() = "play-services-mlkit-text-recognition"
    override fun getLoggingLibraryNameForOptionalModule() = "optional-module-text-latin"
    override fun getModuleId() = "com.google.android.gms.vision.ocr"
    override fun getExecutor(): Executor? = executor
    override fun getIsThickClient() = false

    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions(null, "")
    }
}
