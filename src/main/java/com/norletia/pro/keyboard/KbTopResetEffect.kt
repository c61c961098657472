/*
 * Disposable effect whose disposal sets NxtKb.kbTopPx to Float.MAX_VALUE, a y value below every
 * real window position.
 */
package com.norletia.pro.keyboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object KbTopResetEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(s: DisposableEffectScope) = object : DisposableEffectResult {
        override fun dispose() { NxtKb.kbTopPx = Float.MAX_VALUE }
    }
}
