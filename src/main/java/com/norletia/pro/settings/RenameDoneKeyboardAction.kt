/*
 * Keyboard action for the rename field that runs the default IME Done behaviour.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object RenameDoneKeyboardAction : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) { scope.defaultKeyboardAction(ImeAction.Done) }
}
