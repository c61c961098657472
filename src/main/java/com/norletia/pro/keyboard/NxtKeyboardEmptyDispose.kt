/*
 * Disposable effect result whose disposal does nothing, for effects that need no cleanup.
 */
package com.norletia.pro.keyboard

import androidx.compose.runtime.DisposableEffectResult

class NxtKeyboardEmptyDispose : DisposableEffectResult {
    override fun dispose() {}
}
