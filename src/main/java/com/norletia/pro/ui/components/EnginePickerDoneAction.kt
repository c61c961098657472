/*
 * Keyboard action that runs the default behaviour for ImeAction.Done each time it is invoked.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object EnginePickerDoneAction : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = scope.defaultKeyboardAction(ImeAction.Done)
}
