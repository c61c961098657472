/*
 * Effect body for DisposableEffect that sets nothing up and returns a new EmptyDisposer, so
 * leaving composition runs no cleanup.
 */
package com.norletia.pro.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object EmptyDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return EmptyDisposer()
    }
}
