package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

/**
 * Float callback for the sixth Adj field; current is read once, so the kept fields stay
 * consistent.
 */
internal class HueChange(private val adj: MutableState<Ops.Adj>): (Float) -> Unit{
    override fun invoke(it: Float){
        val current = adj.value
        // only the 6th field changes; the fields after it keep their current values
        adj.value = current.copy(
            current.component1(),current.component2(),current.component3(),current.component4(),
            current.component5(),it
        )
    }
}
