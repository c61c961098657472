package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Lambda

/**
 * Float callback that overwrites the size state with each value it receives.
 */
private class SetSizeLambda1472(private val size: MutableFloatState):Lambda<Unit>(1), (Float) -> Unit{
    override fun invoke(it: Float){
        size.floatValue = it
    }
}
