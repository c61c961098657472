package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

/**
 * Float callback for the seventh Adj field; it replaces adj.value with the copy rather than
 * changing current in place.
 */
internal class GammaChange(private val adj: MutableState<Ops.Adj>): (Float) -> Unit{
    override fun invoke(it: Float){
        val current = adj.value
        // only the 7th field changes; the fields after it keep their current values
        adj.value = current.copy(
            current.component1(),current.component2(),current.component3(),current.component4(),
            current.component5(),current.component6(),it
        )
    }
}
