/*
 * Builds a layer block that reads featAlpha each time it runs, not when built.
 */
package com.norletia.pro.home

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

fun featAlphaLayer(featAlpha: State<Float>): GraphicsLayerScope.() -> Unit = {
    alpha = featAlpha.value
}
