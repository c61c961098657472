// Stand-in base for the ML Kit text recognition options of the non-Latin scripts
// (com.google.mlkit:text-recognition-chinese/-devanagari/-japanese/-korean), which no registry here serves. The
// real TextRecognition (text-recognition 16.0.1, on the class path) takes them; their models are optional Play
// services modules, which this machine lacks, so recognition with them fails and the caller takes its fallback.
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
