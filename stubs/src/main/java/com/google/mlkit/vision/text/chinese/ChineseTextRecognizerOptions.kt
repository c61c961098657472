// Stand-in for ML Kit's Chinese text recognition options (com.google.mlkit:text-recognition-chinese), which no registry
// here serves; see ScriptTextRecognizerOptions.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.ScriptTextRecognizerOptions
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class ChineseTextRecognizerOptions private constructor(executor: Executor?) :
    ScriptTextRecognizerOptions("chinese", TextRecognizerOptionsInterface.LATIN_AND_CHINESE, "zh", executor) {
    class Builder {
        private var executor: Executor? = null
        fun setExecutor(executor: Executor) = apply { this.executor = executor }
        fun build() = ChineseTextRecognizerOptions(executor)
    }
}
