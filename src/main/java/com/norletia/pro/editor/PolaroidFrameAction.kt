/*
 * Commits a "polaroid" frame from Ops.frame with the color fixed to white, so only the shared size
 * state affects it; a null bitmap does nothing.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.MutableFloatState

internal class PolaroidFrameAction(private val bb: Bitmap?, private val activity: ImageEditorActivity, private val size: MutableFloatState) : () -> Unit {
    override fun invoke() {
        bb?.let { activity.commit(Ops.frame(it, "polaroid", Color.WHITE, size.floatValue)) }
    }
}
