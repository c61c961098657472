package com.norletia.pro.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** `true` when the home omnibox field has focus and non-empty text. */
internal class OmniboxHasText(
    private val focusedState: MutableState<Boolean>,
    private val tfvState: MutableState<TextFieldValue>,
) : () -> Boolean {
    /**
     * Both must hold: text left in an unfocused field still reads false.
     */
    override fun invoke(): Boolean = focusedState.value && tfvState.value.text.isNotEmpty()
}
