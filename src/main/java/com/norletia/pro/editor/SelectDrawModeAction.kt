/*
 * Sets the draw mode state to the mode string m captured at construction.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class SelectDrawModeAction(private val m: String, private val drawMode: MutableState<String>): () -> Unit{
    override fun invoke(){
        drawMode.value = m
    }
}
