/*
 * Applies the shared scale and offset state to a graphics layer as a uniform scale plus a
 * translation.
 */
package com.norletia.pro.downloads

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ZoomGraphicsLayer(
    private val scale: MutableFloatState,
    private val ox: MutableFloatState,
    private val oy: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    /**
     * The states are read inside the layer block, so their changes invalidate the layer without
     * recomposing the content.
     */
    override fun invoke(receiver: GraphicsLayerScope) {
        receiver.apply {
            receiver.scaleX = scale.floatValue
            receiver.scaleY = scale.floatValue
            receiver.translationX = ox.floatValue
            receiver.translationY = oy.floatValue
        }
    }
}
