/*
 * Pastes clipboard text into the source editor, replacing the current selection or inserting at
 * the caret when the selection is collapsed.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.norletia.pro.browser.BrowserViewModel

private class PasteSourceAction(
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val vm: BrowserViewModel,
    private val value: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val pasted = clipboard.getText()?.text
        // Null and empty clipboard text both lead to a toast and leave the editor unchanged.
        if (pasted.isNullOrEmpty()) {
            vm.toast("Clipboard is empty")
        } else {
            val selection = sourceEditorValue(value).selection
            val current = sourceEditorValue(value).text
            val next = current.replaceRange(selection.min, selection.max, pasted)
            // The new value puts the caret just after the pasted text; pasting 4 characters over
            // selection 2..6 puts the caret at 2 + 4 = 6.
            setSourceEditorValue(value, TextFieldValue(next, TextRange(selection.min + pasted.length)))
        }
    }
}
