/*
 * A stateless keyboard action that runs the default IME Next behaviour, moving focus to the next
 * field.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

internal object BookmarkNextKeyboardAction : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        scope.defaultKeyboardAction(ImeAction.Next)
    }
}
