/*
 * Wraps applyAdj as a no-argument callback, passing the captured bitmap, activity and adjustment
 * state on every call.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ApplyAdjAction(private val bb: Bitmap?, private val activity: ImageEditorActivity, private val adj: MutableState<Ops.Adj>) : () -> Unit {
    override fun invoke() { applyAdj(bb, activity, adj) }
}
