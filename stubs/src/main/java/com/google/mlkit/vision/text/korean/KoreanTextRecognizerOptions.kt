// Stand-in for ML Kit's Korean text recognition options (com.google.mlkit:text-recognition-korean), which no registry
// here serves; see ScriptTextRecognizerOptions.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.ScriptTextRecognizerOptions
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class KoreanTextRecognizerOptions private constructor(executor: Executor?) :
    ScriptTextRecognizerOptions("korean", TextRecognizerOptionsInterface.LATIN_AND_KOREAN, "ko", executor) {
    class Builder {
        private var executor: Executor? = null
        fun setExecutor(executor: Executor) = apply { this.executor = executor }
        fun build() = KoreanTextRecognizerOptions(executor)
    }
}
