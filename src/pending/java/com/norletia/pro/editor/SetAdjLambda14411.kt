package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Replaces the whole adjustment state with the Adj captured at construction.
 */
private class SetAdjLambda14411(private val value: Ops.Adj, private val adj: MutableState<Ops.Adj>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        adj.value = value
    }
}
