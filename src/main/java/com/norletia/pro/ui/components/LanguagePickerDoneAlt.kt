/*
 * Behaves the same as LanguagePickerDone: it triggers the default keyboard action for
 * ImeAction.Done.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object LanguagePickerDoneAlt : (KeyboardActionScope) -> Unit {
    override fun invoke(ks: KeyboardActionScope) = ks.defaultKeyboardAction(ImeAction.Done)
}
