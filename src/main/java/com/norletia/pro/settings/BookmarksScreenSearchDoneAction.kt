/*
 * Keyboard action for the search input that runs Compose's default Done-key behavior instead of
 * custom logic.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

internal object BookmarksScreenSearchDoneAction : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActions: KeyboardActionScope) {
        keyboardActions.defaultKeyboardAction(ImeAction.Done)
    }
}
