// Stand-in for ML Kit's Devanagari text recognition options (com.google.mlkit:text-recognition-devanagari), which no registry
// here serves; see ScriptTextRecognizerOptions.
package com.google.mlkit.vision.text.devanagari

import com.google.mlkit.vision.text.ScriptTextRecognizerOptions
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class DevanagariTextRecognizerOptions private constructor(executor: Executor?) :
    ScriptTextRecognizerOptions("devanagari", TextRecognizerOptionsInterface.LATIN_AND_DEVANAGARI, "hi", executor) {
    class Builder {
        private var executor: Executor? = null
        fun setExecutor(executor: Executor) = apply { this.executor = executor }
        fun build() = DevanagariTextRecognizerOptions(executor)
    }
}
