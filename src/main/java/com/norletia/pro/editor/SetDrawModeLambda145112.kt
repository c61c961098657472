package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Selects the draw mode string captured when this callback was built.
 */
private class SetDrawModeLambda145112(private val m: String, private val drawMode: MutableState<String>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        drawMode.value = m
    }
}
