/*
 * Supplies the shared logo images and cached tint filters. The four drawables are decoded on the
 * first call to bitmaps and then reused. Filters are built from AdaptiveLogo matrices and kept in
 * a small least-recently-used map under its own lock, so near-equal colors reuse one filter.
 */
package com.norletia.pro.ui.theme

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.norletia.pro.R
import kotlin.ranges.coerceIn

object LogoCache {

    private const val REVIVAL_SLOTS = 48
    /**
     * This is bit 20, above the 18 bits quant can fill (its maximum is 48 shl 12 = 196608), so
     * soft and plain filters for one color never share a key.
     */
    private const val K_BIT_SOFT = 0xfffff + 1

    // Access-ordered LRU map of color filters keyed by quantized color.
    private val cache = object : LinkedHashMap<Int, ColorFilter>(
        64, 0.75f, true
    ) {
        // This runs after each insert. Because the map is access-ordered (the true flag), adding a
        // 49th entry drops the one read least recently.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Int, ColorFilter>?
        ): Boolean = size > REVIVAL_SLOTS
    }

    @Volatile private var cachedBitmaps: Bitmaps? = null
    /**
     * The volatile read skips the lock once the bitmaps are built. The second check inside the
     * lock stops two racing threads from both decoding.
     */
    fun bitmaps(res: Resources): Bitmaps {
        val existing = cachedBitmaps
        if (existing != null) return existing
        synchronized(this) {
            val again = cachedBitmaps
            if (again != null) return again
            val built = Bitmaps(
                rings = listOf(
                    decodeImageBitmap(res, R.drawable.norletia_logo_ring1),
                    decodeImageBitmap(res, R.drawable.norletia_logo_ring2),
                    decodeImageBitmap(res, R.drawable.norletia_logo_ring3)
                ),
                core = decodeImageBitmap(res, R.drawable.norletia_logo_core)
            )
            cachedBitmaps = built
            return built
        }
    }

    private fun decodeImageBitmap(resources: Resources, id: Int): ImageBitmap {
        val bmp: Bitmap = BitmapFactory.decodeResource(resources, id)
        return bmp.asImageBitmap()
    }

    class Bitmaps(val rings: List<ImageBitmap>, val core: ImageBitmap)

    // Maps a channel value in [0, 1] to one of 49 levels.
    private fun q(f: Float): Int =
        (f.coerceIn(0f, 1f) * 48f + 0.5f).toInt()

    /**
     * Each level (0..48) fits in six bits, and alpha is not part of the key. For example, red 1,
     * green 0.5 and blue 0 give (48 shl 12) or (24 shl 6) = 198144.
     */
    fun quant(c: Color): Int =
        (q(c.red) shl 12) or (q(c.green) shl 6) or q(c.blue)

    fun filter(c: Color, soft: Boolean): ColorFilter {
        val key = quant(c) or (if (soft) K_BIT_SOFT else 0)
        synchronized(cache) {
            cache[key]?.let { return it }
            // The matrix uses the exact color of the first caller, so later colors that land on
            // the same key get that caller's filter.
            val matrix = ColorMatrix(
                if (soft) AdaptiveLogo.softMatrix(c) else AdaptiveLogo.tintMatrix(c)
            )
            val made: ColorFilter = ColorFilter.colorMatrix(matrix)
            cache[key] = made
            return made
        }
    }

    fun size(): Int = synchronized(cache) { cache.size }
}
