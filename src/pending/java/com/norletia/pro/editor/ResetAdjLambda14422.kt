package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Discards every adjustment by storing a freshly built Ops.Adj() with its defaults.
 */
private class ResetAdjLambda14422(private val adj: MutableState<Ops.Adj>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        adj.value = Ops.Adj()
    }
}
