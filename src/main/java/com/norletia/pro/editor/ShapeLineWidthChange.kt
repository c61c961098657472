/*
 * Writes each received float unchanged into the captured size state, with no range check.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState

internal class ShapeLineWidthChange(private val size: MutableFloatState): (Float) -> Unit{
    override fun invoke(it: Float){
        size.floatValue = it
    }
}
