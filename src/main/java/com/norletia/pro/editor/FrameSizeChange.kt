/*
 * Slider callback that stores the new frame size in the shared float state.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState

internal class FrameSizeChange(private val size: MutableFloatState) : (Float) -> Unit {
    override fun invoke(p: Float) { size.floatValue = p }
}
