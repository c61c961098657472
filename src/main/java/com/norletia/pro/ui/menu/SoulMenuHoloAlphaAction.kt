/*
 * A graphics-layer block that sets the layer's alpha to the current value of liftK each time the
 * block runs.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class SoulMenuHoloAlphaAction(private val liftK: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = liftK.value
    }
}
