// Stand-in for ML Kit's recognised text (com.google.mlkit.vision.text.Text): blocks of lines of words, each with
// its text and bounding box in the image's pixels; see TextRecognition.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    val text: String get() = textBlocks.joinToString("\n") { it.text }

    class TextBlock(val lines: List<Line>, val boundingBox: Rect?, val recognizedLanguage: String) {
        val text: String get() = lines.joinToString("\n") { it.text }
    }

    class Line(val elements: List<Element>, val boundingBox: Rect?, val confidence: Float) {
        val text: String get() = elements.joinToString(" ") { it.text }
    }

    class Element(val text: String, val boundingBox: Rect?, val confidence: Float)
}
