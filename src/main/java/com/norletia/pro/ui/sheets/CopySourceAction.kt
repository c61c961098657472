/*
 * Copies editor text to the clipboard, choosing the selected range if there is one and the whole
 * text otherwise, then shows a toast that says which was copied.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.norletia.pro.browser.BrowserViewModel

private class CopySourceAction(
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val vm: BrowserViewModel,
    private val value: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val selection = sourceEditorValue(value).selection
        // A collapsed selection is only a caret, so all text is copied; selection 3..8 copies the
        // characters at indices 3 through 7.
        val text = if (selection.collapsed) sourceEditorValue(value).text else sourceEditorValue(value).text.substring(selection.min, selection.max)
        clipboard.setText(AnnotatedString(text))
        vm.toast(if (selection.collapsed) "Copied all source" else "Copied selection")
    }
}
