package com.norletia.pro.diagnostics

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes bitmaps with a power-of-two `inSampleSize`, so the longer side ends up no larger than
 * `maxSide` instead of the full source resolution.
 */
object BitmapCap {

    fun sampleFor(w: Int, h: Int, maxSide: Int): Int {
        if (w <= 0 || h <= 0 || maxSide <= 0) return 1
        var s = 1
        // 4000×3000 with maxSide 1000 goes 1 → 2 → 4, since 4000/4 = 1000 is no longer above the
        // cap.
        while (maxOf(w, h) / s > maxSide) s *= 2
        return s
    }

    /** Never throws; returns null when decoding fails. */
    fun decode(bytes: ByteArray, maxSide: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass reads dimensions without pixels. Unreadable dimensions are not
        // positive, so sampleFor returns 1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxSide) },
        )
    }.getOrNull()

    fun decodeFile(path: String, maxSide: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxSide)
        })
    }.getOrNull()
}
