/*
 * Builds the source editor's dropdown menu as composable ColumnScope content with two items:
 * applying the edited source to the DOM and sending the source to an external editor.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.norletia.pro.browser.BrowserViewModel

private class SourceEditorMenuContent(
    private val vm: BrowserViewModel,
    private val applyMenu: MutableState<Boolean>,
    private val value: MutableState<TextFieldValue>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Both handlers get the same view model, applyMenu and editor state; the state object is
        // passed to them, not a copy of its text.
        DropdownMenuItem(text = { Text("Apply source → DOM") }, onClick = ApplySourceEditClick(vm, applyMenu, value))
        DropdownMenuItem(text = { Text("Source → external editor") }, onClick = ShareSourceClick(vm, applyMenu, value))
    }
}
