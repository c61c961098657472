package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Lambda

/**
 * Float callback that updates size through floatValue, so no boxed Float is stored.
 */
private class SetSizeLambda1483(private val size: MutableFloatState):Lambda<Unit>(1), (Float) -> Unit{
    override fun invoke(it: Float){
        size.floatValue = it
    }
}
