/*
 * Color picker callback that stores the chosen color int in the shared frame color state.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class FrameColorChange(private val color: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(c: Int) { color.value = c }
}
