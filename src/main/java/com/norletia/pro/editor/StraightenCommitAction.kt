/*
 * Commits Ops.straighten with the current angle, then resets the angle to 0 so a second tap
 * commits nothing.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState

internal class StraightenCommitAction(private val bb: Bitmap?, private val activity: ImageEditorActivity, private val straighten: MutableFloatState) : () -> Unit {
    override fun invoke() {
        // A zero angle or a null bitmap skips the commit entirely.
        bb?.let { if (straighten.floatValue != 0f) { activity.commit(Ops.straighten(it, straighten.floatValue)); straighten.floatValue = 0f } }
    }
}
