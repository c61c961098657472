package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

/**
 * Float callback that writes its argument into the fourth Adj field of the held state.
 */
internal class WarmthChange(private val adj: MutableState<Ops.Adj>): (Float) -> Unit{
    override fun invoke(it: Float){
        val current = adj.value
        // only the 4th field changes; the fields after it keep their current values
        adj.value = current.copy(
            current.component1(),current.component2(),current.component3(),it
        )
    }
}
