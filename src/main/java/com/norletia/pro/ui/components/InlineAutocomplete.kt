package com.norletia.pro.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * إكمال داخل خط النص: يُعرض الجزء المُكمِّل مباشرة بعد الحروف المكتوبة داخل الحقل.
 *
 * VisualTransformation تضيف نص الإكمال للعرض فقط، وتُبقي إحداثيات المؤشر
 * محصورة في النص الذي كتبه المستخدم.
 */
class InlineAutocomplete(
    private val suffix: String,
    private val highlight: Color = Color.Transparent
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Empty input shows no completion at all.
        if (suffix.isEmpty() || text.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val combined = buildAnnotatedString {
            append(text)
            append(suffix)
        }
        val original = text.length
        return TransformedText(combined, object : OffsetMapping {
            // Both directions clamp to the typed length, so the caret never enters the suffix. A
            // tap on the suffix maps to the end of the typed text.
            override fun originalToTransformed(offset: Int) = offset.coerceIn(0, original)
            override fun transformedToOriginal(offset: Int) = offset.coerceIn(0, original)
        })
    }

    /**
     * Equality uses only suffix, and highlight is ignored, so a change of colour alone is not
     * treated as a new transformation.
     */
    override fun equals(other: Any?) = other is InlineAutocomplete && other.suffix == suffix
    override fun hashCode() = suffix.hashCode()
}
