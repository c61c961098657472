/*
 * A graphics-layer block that fades content as liftK rises, with alpha = 1 − 0.3·liftK: liftK 0
 * gives 1.0 and liftK 1 gives 0.7.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class SoulMenuLiftAlpha(private val liftK: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.alpha = 1.0f - (this.liftK.value * 0.3f)
    }
}
