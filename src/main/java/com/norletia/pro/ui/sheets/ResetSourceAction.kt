/*
 * Discards editor changes by setting the value back to the state's sourceEditorText, with the
 * caret at the start and no selection.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.norletia.pro.browser.BrowserUiState

private class ResetSourceAction(
    private val state: BrowserUiState,
    private val value: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        setSourceEditorValue(value, TextFieldValue(state.sourceEditorText))
    }
}
