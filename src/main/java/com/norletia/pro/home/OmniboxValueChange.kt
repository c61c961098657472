package com.norletia.pro.home

import com.norletia.pro.browser.updateAddress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.components.InlineAccept

/**
 * Handles typing in the omnibox: applies the inline-accept transform and pushes the edited
 * text to the view-model.
 */
internal class OmniboxValueChange(
    private val state: BrowserUiState,
    private val omniboxValue: String,
    private val vm: BrowserViewModel,
    private val focusedState: MutableState<Boolean>,
    private val tfvState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(v: TextFieldValue) {
        // True only when focused, with a collapsed caret after the last character and a non-empty
        // inline suffix; e.g. text "abc", selection 3..3.
        val caretAtEnd = focusedState.value && tfvState.value.selection.collapsed &&
            tfvState.value.selection.end == tfvState.value.text.length &&
            state.inlineSuffix.isNotEmpty()
        // Compares the pre-edit field value with the new one; a null result keeps the typed value.
        val accepted = InlineAccept.onChange(tfvState.value, v, state.inlineSuffix, caretAtEnd)
        tfvState.value = accepted ?: v
        // Push the text to the view-model only when it differs from its current address.
        if (tfvState.value.text != omniboxValue) {
            vm.updateAddress(tfvState.value.text)
        }
    }
}
