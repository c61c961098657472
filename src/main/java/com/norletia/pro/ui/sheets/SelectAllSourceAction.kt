/*
 * Selects the whole source by copying the editor value with selection 0 to text length. Empty text
 * gives 0..0, which is a collapsed selection.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class SelectAllSourceAction(
    private val value: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        setSourceEditorValue(value, sourceEditorValue(value).copy(selection = TextRange(0, sourceEditorValue(value).text.length)))
    }
}
