/*
 * Keyboard action handler that runs the default behaviour for the Done IME action on the scope it
 * is given.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

object TabSwitcherDoneAction : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        scope.defaultKeyboardAction(
            ImeAction.Done,
        )
    }
}
