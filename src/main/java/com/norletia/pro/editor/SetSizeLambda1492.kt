package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Lambda

/**
 * Float callback that sets the size state directly from its argument, unclamped.
 */
private class SetSizeLambda1492(private val size: MutableFloatState):Lambda<Unit>(1), (Float) -> Unit{
    override fun invoke(it: Float){
        size.floatValue = it
    }
}
