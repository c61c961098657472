package com.norletia.pro.browser

import android.graphics.Bitmap

/**
 * Returns a 1x1 transparent bitmap, or null if it cannot be allocated.
 */
object TransparentPoster : () -> Bitmap? {

    override fun invoke(): Bitmap? =
        runCatching {
            // eraseColor(0) makes the pixel fully transparent; failed allocation yields null.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(0) }
        }.getOrNull()
}
