/*
 * Replaces the whole adjustment state with the value captured at construction.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class SelectFilterPresetAction(private val value: Ops.Adj, private val adj: MutableState<Ops.Adj>): () -> Unit{
    override fun invoke(){
        adj.value = value
    }
}
