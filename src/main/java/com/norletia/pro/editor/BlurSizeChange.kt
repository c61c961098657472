/*
 * Writes each float it receives straight into the captured size state, without clamping.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState

internal class BlurSizeChange(private val size: MutableFloatState): (Float) -> Unit{
    override fun invoke(it: Float){
        size.floatValue = it
    }
}
