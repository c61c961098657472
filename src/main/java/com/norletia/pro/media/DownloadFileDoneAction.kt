/*
 * Keyboard action callback that hands off to the default handling for the Done IME action.
 */
package com.norletia.pro.media

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object DownloadFileDoneAction : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        scope.defaultKeyboardAction(ImeAction.Done)
    }
}
