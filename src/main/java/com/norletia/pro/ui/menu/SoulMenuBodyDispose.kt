/*
 * A disposable-effect body that ignores its scope and sets nothing up on entry; it returns a
 * MenuSearchDisposable, so MenuSearch.release runs on disposal.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object SoulMenuBodyDispose : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return MenuSearchDisposable()
    }
}
