package com.norletia.pro.ui.sheets

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Applies the animated alpha and scale to the indicator's graphics layer. */
internal class VideoIndicatorGraphicsLayer(
    private val alpha: State<Float>,
    private val scale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The state is read on each call, so every apply uses the latest animated values.
        graphicsLayer.alpha = alpha.value
        // Using one scale for both axes keeps the aspect ratio.
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
    }
}
