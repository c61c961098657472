package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Selects the shape string fixed at construction; repeated calls set the same value.
 */
private class SetShapeLambda148111(private val shape: String, private val shapeState: MutableState<String>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        shapeState.value = shape
    }
}
