/*
 * Slider callback that writes the new brush size into the shared float state.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState

internal class BrushSizeChange(private val size: MutableFloatState) : (Float) -> Unit {
    override fun invoke(p: Float) { size.floatValue = p }
}
