/*
 * Slider callback that swaps in a copy of the adjustment state with the new bright value.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class BrightnessChange(private val adj: MutableState<Ops.Adj>) : (Float) -> Unit {
    override fun invoke(p: Float) { adj.value = adj.value.copy(bright = p) }
}
