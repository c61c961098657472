package com.norletia.pro.home

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Applies the animated featured alpha to a graphics layer. */
internal class FeatAlphaGraphicsLayer(
    private val featAlpha: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Reading the state inside the layer block lets alpha changes update the layer without
     * recomposing the caller.
     */
    override fun invoke(layer: GraphicsLayerScope) { layer.alpha = featAlpha.value }
}
