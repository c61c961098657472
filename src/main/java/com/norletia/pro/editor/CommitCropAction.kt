/*
 * Returns a callback that commits the cropped bitmap through the activity when a bitmap exists.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.RectF

fun commitCropAction(bb: Bitmap?, activity: ImageEditorActivity, crop: androidx.compose.runtime.MutableState<RectF>): () -> Unit =
        {
            if (bb != null) {
                activity.commit(Ops.crop(bb, crop.value))
                // Reset to the default inset box.
                crop.value = RectF(0.05f, 0.05f, 0.95f, 0.95f)
            }
        }
