/*
 * Sets the shared clone source point to null, clearing any previously chosen source point.
 */
package com.norletia.pro.editor

import android.graphics.PointF
import androidx.compose.runtime.MutableState

internal class ResetCloneSourceAction(private val cloneSrc: MutableState<PointF?>) : () -> Unit {
    override fun invoke() { cloneSrc.value = null }
}
