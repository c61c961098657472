package com.norletia.pro.home

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Direct class lambda used by the Compose modifier path for [graphicsLayer]. */
private class HighlightAlphaLayer(
    private val featAlpha: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Alpha is read in the layer block, tracking the state without recomposing.
     */
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = featAlpha.value
    }
}
