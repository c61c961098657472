package com.norletia.pro.ui.components

import androidx.compose.foundation.text.KeyboardActionScope

/** Ação do teclado que submete a pesquisa. */
internal class SubmitOnKeyboardAction(private val submit: () -> Unit) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardScope: KeyboardActionScope) {
        // The KeyboardActionScope is unused. Every triggering key action just calls submit.
        submit()
    }
}
