/*
 * Switches the draw mode to the captured m and, in the same call, clears the blur source bitmap to
 * null.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class SelectBlurModeAction(private val m: String, private val drawMode: MutableState<String>, private val blurSrc: MutableState<Bitmap?>): () -> Unit{
    override fun invoke(){
        drawMode.value = m
        blurSrc.value = null
    }
}
