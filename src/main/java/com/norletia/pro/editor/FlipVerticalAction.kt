/*
 * Passes false to Ops.flip and commits the result; nothing happens while the bitmap is null.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap

internal class FlipVerticalAction(private val bb: Bitmap?, private val activity: ImageEditorActivity) : () -> Unit {
    override fun invoke() { bb?.let { activity.commit(Ops.flip(it, false)) } }
}
