/*
 * Replaces the adjustment state with a default-constructed Ops.Adj, dropping the current slider
 * values.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class ResetAdjAction(private val adj: MutableState<Ops.Adj>) : () -> Unit {
    override fun invoke() { adj.value = Ops.Adj() }
}
