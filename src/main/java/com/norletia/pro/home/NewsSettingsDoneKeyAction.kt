/*
 * Runs the default keyboard behavior for the Done action whenever the keyboard's action key fires.
 */
package com.norletia.pro.home

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

internal object NewsSettingsDoneKeyAction : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) { scope.defaultKeyboardAction(ImeAction.Done) }
}
