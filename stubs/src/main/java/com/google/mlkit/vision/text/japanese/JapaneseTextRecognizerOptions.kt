// Stand-in for ML Kit's Japanese text recognition options (com.google.mlkit:text-recognition-japanese), which no registry
// here serves; see ScriptTextRecognizerOptions.
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.ScriptTextRecognizerOptions
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class JapaneseTextRecognizerOptions private constructor(executor: Executor?) :
    ScriptTextRecognizerOptions("japanese", TextRecognizerOptionsInterface.LATIN_AND_JAPANESE, "ja", executor) {
    class Builder {
        private var executor: Executor? = null
        fun setExecutor(executor: Executor) = apply { this.executor = executor }
        fun build() = JapaneseTextRecognizerOptions(executor)
    }
}
