/*
 * A disposable-effect result that calls MenuSearch.release when the effect is disposed.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.DisposableEffectResult

class MenuSearchDisposable : DisposableEffectResult {
    override fun dispose() {
        MenuSearch.release()
    }
}
