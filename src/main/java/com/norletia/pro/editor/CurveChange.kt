package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

/**
 * Float callback for the eighth Adj field; the first seven are passed through unchanged from one
 * read of adj.value.
 */
internal class CurveChange(private val adj: MutableState<Ops.Adj>): (Float) -> Unit{
    override fun invoke(it: Float){
        val current = adj.value
        // only the 8th field changes; the fields after it keep their current values
        adj.value = current.copy(
            current.component1(),current.component2(),current.component3(),current.component4(),
            current.component5(),current.component6(),current.component7(),it
        )
    }
}
