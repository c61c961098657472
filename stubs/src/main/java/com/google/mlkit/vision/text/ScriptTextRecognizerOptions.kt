// Stand-in base for the ML Kit text recognition options of the non-Latin scripts
// (com.google.mlkit:text-recognition-chinese/-devanagari/-japanese/-korean), which no registry here serves. The
// TextRecognition stand-in takes them; it reads their scripts with tesseract's trained data where installed, and
// otherwise fails as while the model isn't downloaded, so the caller takes its fallback.
package com.google.mlkit.vision.text

import java.util.concurrent.Executor

abstract class ScriptTextRecognizerOptions internal constructor(
    private val script: String,
    private val languageOption: Int,
    private val hint: String,
    private val executor: Executor?,
) : TextRecognizerOptionsInterface {
    override fun getLoggingEventId() = 24306
    override fun getLoggingLanguageOption() = languageOption
    override fun getConfigLabel() = ""
    override fun getLanguageHint() = hint
    override fun getLoggingLibraryName() = "play-services-mlkit-text-recognition-$script"
    override fun getLoggingLibraryNameForOptionalModule() = "optional-module-text-$script"
    override fun getModuleId() = "com.google.mlkit.dynamite.text.$script"
    override fun getExecutor(): Executor? = executor
    override fun getIsThickClient() = false
}
