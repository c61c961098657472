/*
 * A keyboard action handler that runs the default Done behaviour for the scope passed to it.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object LanguagePickerDone : (KeyboardActionScope) -> Unit {
    override fun invoke(ks: KeyboardActionScope) = ks.defaultKeyboardAction(ImeAction.Done)
}
