package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Besides setting the mode, it clears blurSrc so no earlier bitmap stays referenced.
 */
private class ClearBlurLambda149111(private val m: String, private val drawMode: MutableState<String>, private val blurSrc: MutableState<Bitmap?>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        drawMode.value = m
        blurSrc.value = null
    }
}
