/*
 * Loads a track's art through ArtLoader, capped by maxPx; any Throwable it raises becomes null.
 */
package com.norletia.pro.music

import android.content.Context
import android.graphics.Bitmap

suspend fun loadArtBitmap(ctx: Context, t: Track, maxPx: Int): Bitmap? {
    return try { ArtLoader.load(ctx, t, maxPx) } catch (_: Throwable) { null }
}
