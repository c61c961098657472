package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

/**
 * Float callback for the ninth Adj field; the first eight values come from the single snapshot
 * held in current, not separate reads.
 */
internal class AdjustVignetteChange(private val adj: MutableState<Ops.Adj>): (Float) -> Unit{
    override fun invoke(it: Float){
        val current = adj.value
        // only the 9th field changes; the fields after it keep their current values
        adj.value = current.copy(
            current.component1(),current.component2(),current.component3(),current.component4(),
            current.component5(),current.component6(),current.component7(),current.component8(),it
        )
    }
}
