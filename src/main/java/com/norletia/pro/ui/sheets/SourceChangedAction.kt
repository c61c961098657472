/*
 * Change callback for the text field that stores each new editor value, including selection-only
 * changes, through setSourceEditorValue.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class SourceChangedAction(
    private val value: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        setSourceEditorValue(value, it)
    }
}
