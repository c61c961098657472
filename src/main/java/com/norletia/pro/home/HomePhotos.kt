package com.norletia.pro.home

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.norletia.pro.R

/**
 * Background photos for the Home canvas (mountain plateau, ocean, stadium, cricket, tiger, deer,
 * kingfisher, birds, lotus). [HomePhotoBg] advances to the next item on every theme switch;
 * the starting photo ([pick]) is chosen lazily, once per process.
 */
object HomePhotos {
    const val ALPHA = 0.22f

    val ALL: IntArray = intArrayOf(
        R.drawable.home_bg_mountain,
        R.drawable.home_bg_ocean,
        R.drawable.home_bg_stadium,
        R.drawable.home_bg_cricket,
        R.drawable.home_bg_tiger,
        R.drawable.home_bg_deer,
        R.drawable.home_bg_kingfisher,
        R.drawable.home_bg_birds,
        R.drawable.home_bg_lotus,
    )

    /** The next rotation slot after [index] — wraps round the pool. */
    fun next(index: Int): Int = (index + 1) % ALL.size

    /** Random start — chosen lazily, so it's picked once per process, not per recomposition. */
    val pick: Int by lazy { ALL[(System.nanoTime() % ALL.size).toInt().let { if (it < 0) -it else it }] }

    // Tiny LRU holding at most 2 bitmaps. Decoded in RGB_565 with a downsample to ~half screen
    // to keep memory low.
    private val cache = object : LinkedHashMap<Int, ImageBitmap>(4, 0.75f, true) {
        // Access order is on, so a read refreshes an entry. With A and B cached, reading A and
        // then adding C evicts B.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ImageBitmap>?) = size > 2
    }

    /** Power-of-two downsample so the decoded bitmap is never much larger than the screen needs. */
    fun sampleFor(w: Int, h: Int, screenW: Int, screenH: Int): Int {
        var s = 1
        // Doubles only while the next halving still covers the target on both axes. For a
        // 4000x3000 photo and a 540x1170 target, 2 passes (2000x1500) and 4 fails (750 < 1170). A
        // zero or negative bound leaves 1.
        while (w / (s * 2) >= screenW && h / (s * 2) >= screenH) s *= 2
        return s
    }

    /**
     * Decode + cache one photo. Bounds are read first, then a sampled RGB_565 decode
     * (≤ ~half screen).
     */
    fun bitmap(res: Resources, id: Int): ImageBitmap = synchronized(cache) {
        // Locked end to end because the access-ordered map changes even on a read, and two misses
        // for one id decode it only once.
        cache[id] ?: run {
            val dm = res.displayMetrics
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(res, id, bounds)
            val decode = BitmapFactory.Options().apply {
                inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, dm.widthPixels / 2, dm.heightPixels / 2)
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeResource(res, id, decode).asImageBitmap()
                .also { cache[id] = it }
        }
    }
}
