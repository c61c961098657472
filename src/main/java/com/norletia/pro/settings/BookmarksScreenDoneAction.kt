/*
 * Keyboard action that runs Compose's built-in behavior for the Done key instead of any custom
 * handling.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

internal object BookmarksScreenDoneAction : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActions: KeyboardActionScope) {
        keyboardActions.defaultKeyboardAction(ImeAction.Done)
    }
}
