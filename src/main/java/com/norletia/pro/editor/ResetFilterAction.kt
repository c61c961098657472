/*
 * Replaces the adjustment state with a freshly constructed default Ops.Adj when invoked.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class ResetFilterAction(private val adj: MutableState<Ops.Adj>): () -> Unit{
    override fun invoke(){
        adj.value = Ops.Adj()
    }
}
