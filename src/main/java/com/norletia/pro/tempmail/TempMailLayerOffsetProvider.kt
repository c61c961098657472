/*
 * Turns the layer's float position fx, fy into a rounded integer offset and ignores density; for
 * example, 10.6 becomes 11.
 */
package com.norletia.pro.tempmail

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class TempMailLayerOffsetProvider(private val ui: TempMailUi) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(ui.fx.roundToInt(), ui.fy.roundToInt())
}
