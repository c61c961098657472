/*
 * Keyboard action handler that runs the default behaviour for the Done IME action.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object DoneKeyboardAction : (KeyboardActionScope) -> Unit {
    override fun invoke(it: KeyboardActionScope) {
        it.defaultKeyboardAction(ImeAction.Done)
    }
}
