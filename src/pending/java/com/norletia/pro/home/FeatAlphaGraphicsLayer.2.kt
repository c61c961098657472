package com.norletia.pro.home

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Direct class lambda used by the Compose modifier path for [graphicsLayer]. */
internal class FeatAlphaGraphicsLayer(
    private val featAlpha: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Alpha is read in the layer block, so state changes skip recomposition.
     */
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = featAlpha.value
    }
}
