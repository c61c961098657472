/*
 * Keyboard action callback that runs the default Done IME behaviour on whatever scope Compose
 * passes in.
 */
package com.norletia.pro.music

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object DoneKeyboardAction : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        scope.defaultKeyboardAction(ImeAction.Done)
    }
}
