/*
 * Commits a "double" frame from Ops.frame, reading the frame color and size when clicked rather
 * than when constructed, so the latest slider and picker values apply; a null bitmap makes it a
 * no-op.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DoubleFrameAction(private val bb: Bitmap?, private val activity: ImageEditorActivity, private val color: MutableState<Int>, private val size: MutableFloatState) : () -> Unit {
    override fun invoke() {
        bb?.let { activity.commit(Ops.frame(it, "double", color.value, size.floatValue)) }
    }
}
