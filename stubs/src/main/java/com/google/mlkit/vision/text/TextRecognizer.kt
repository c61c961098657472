// Stand-in for ML Kit's text recognizer client (com.google.mlkit.vision.text.TextRecognizer); see TextRecognition.
package com.google.mlkit.vision.text

import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface TextRecognizer : Closeable, OptionalModuleApi {
    fun process(image: InputImage): Task<Text>
    override fun close()
}
