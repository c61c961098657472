package com.norletia.pro.ui.components

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * قبول الإكمال داخل السطر: إذا بقي النص كما هو وتغيّر التحديد فقط أثناء ظهور
 * الإكمال، يُعاد النص مع الإكمال، والمؤشر عند موضع التحديد إن كان منطوياً داخل
 * النص القديم، وإلا في النهاية. في غير ذلك → null.
 */
object InlineAccept {
    fun onChange(
        old: TextFieldValue,
        value: TextFieldValue,
        suffix: String,
        shown: Boolean
    ): TextFieldValue? {
        if (!shown || suffix.isEmpty()) return null
        if (value.text != old.text) return null
        if (value.selection == old.selection) return null
        val full = old.text + suffix
        // A collapsed caret inside the typed text keeps its place. A caret at the old end, or any
        // range selection, goes to the end of full. E.g. "goo"+"gle": caret 1 → 1, caret 3 → 6.
        val cut = if (value.selection.collapsed && value.selection.end < old.text.length)
            value.selection.end else full.length
        return TextFieldValue(full, TextRange(cut))
    }
}
