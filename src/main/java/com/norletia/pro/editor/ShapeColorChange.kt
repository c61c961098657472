/*
 * Stores each received color int unchanged in the captured color state.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class ShapeColorChange(private val color: MutableState<Int>): (Int) -> Unit{
    override fun invoke(it: Int){
        color.value = it
    }
}
