/*
 * Disposal result that releases the wrapped PlayerFx when its effect leaves composition.
 */
package com.norletia.pro.media

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerFxDisposer(
    private val fx: PlayerFx
) : DisposableEffectResult {
    override fun dispose() {
        fx.release()
    }
}
