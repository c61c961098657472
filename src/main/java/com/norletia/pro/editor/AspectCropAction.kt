/*
 * Returns a click callback that records an aspect ratio and, given a bitmap and a positive ratio,
 * recentres the crop box in 0..1 image fractions.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState

fun aspectCropAction(
    aspectRatio: Float,
    bb: Bitmap?,
    aspect: MutableFloatState,
    crop: androidx.compose.runtime.MutableState<RectF>
): () -> Unit = {
        aspect.floatValue = aspectRatio
        // Centre a crop box of the chosen aspect, at most 90% of the image on either side
        if (aspectRatio > 0f && bb != null) {
            val wDen = 0.9f
            val hDen = 0.9f
            var w = wDen
            var h = bb.width * hDen / aspectRatio / bb.height
            // When the box is too tall, shrink the width to keep the ratio; e.g. a 1000x500 image
            // at ratio 1 gives h 1.8, so w becomes 0.45 and h 0.9, which is 450x450 px.
            if (h > hDen) {
                w = wDen * hDen / h
                h = hDen
            }
            val half = w / 2f
            val halfH = h / 2f
            crop.value = RectF(0.5f - half, 0.5f - halfH, 0.5f + half, 0.5f + halfH)
        }
    }
