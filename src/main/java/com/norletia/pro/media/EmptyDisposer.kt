/*
 * No-op DisposableEffectResult: disposing it releases nothing.
 */
package com.norletia.pro.media

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposer : DisposableEffectResult {
    override fun dispose() {}
}
