package com.norletia.pro.ui.components

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Equal text returns old unchanged, keeping the user's own caret and selection.
 */
object CaretEnd {
    /** Keep selection at the end of the text only when text actually changed. */
    fun sync(
        old: TextFieldValue,
        text: String,
    ): TextFieldValue = if (old.text != text) TextFieldValue(text, TextRange(text.length)) else old
}
