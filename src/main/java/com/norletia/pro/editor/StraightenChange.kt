/*
 * Slider callback that stores the straighten value in its float state without touching the bitmap.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableFloatState

internal class StraightenChange(private val straighten: MutableFloatState) : (Float) -> Unit {
    override fun invoke(p: Float) { straighten.floatValue = p }
}
