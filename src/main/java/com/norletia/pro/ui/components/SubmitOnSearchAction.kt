package com.norletia.pro.ui.components

import androidx.compose.foundation.text.KeyboardActionScope

/** Ação do teclado que submete a pesquisa. */
internal class SubmitOnSearchAction(private val submit: () -> Unit) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardScope: KeyboardActionScope) {
        // The scope is unused. This behaves exactly like SubmitOnKeyboardAction.
        submit()
    }
}
