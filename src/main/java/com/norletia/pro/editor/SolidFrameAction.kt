/*
 * Commits a "solid" frame from Ops.frame, reading the frame color and size when clicked so the
 * latest values apply; a null bitmap makes it a no-op.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class SolidFrameAction(private val bb: Bitmap?, private val activity: ImageEditorActivity, private val color: MutableState<Int>, private val size: MutableFloatState) : () -> Unit {
    override fun invoke() {
        bb?.let { activity.commit(Ops.frame(it, "solid", color.value, size.floatValue)) }
    }
}
