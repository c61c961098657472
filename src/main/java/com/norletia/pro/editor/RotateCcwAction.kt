/*
 * Commits the bitmap rotated by -90 degrees through Ops.rotate; does nothing while the bitmap is
 * null.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap

internal class RotateCcwAction(private val bb: Bitmap?, private val activity: ImageEditorActivity) : () -> Unit {
    override fun invoke() { bb?.let { activity.commit(Ops.rotate(it, -90f)) } }
}
