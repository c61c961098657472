package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

/**
 * Float callback that writes its argument into the fifth Adj field; arity 1 matches invoke.
 */
internal class TintChange(private val adj: MutableState<Ops.Adj>): (Float) -> Unit{
    override fun invoke(it: Float){
        val current = adj.value
        // only the 5th field changes; the fields after it keep their current values
        adj.value = current.copy(
            current.component1(),current.component2(),current.component3(),current.component4(),it
        )
    }
}
