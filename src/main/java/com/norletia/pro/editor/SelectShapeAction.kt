/*
 * Writes the shape string captured at construction into the shared shape state when invoked.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class SelectShapeAction(private val shape: String, private val shapeState: MutableState<String>): () -> Unit{
    override fun invoke(){
        shapeState.value = shape
    }
}
