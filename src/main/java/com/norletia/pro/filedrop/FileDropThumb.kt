/*
 * Returns a cached or freshly decoded thumbnail for media items, remembering failures.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.graphics.Bitmap

internal suspend fun fileDropThumb(
    item: FileDrop.Item,
    ctx: Context,
    px: Int,
): Bitmap? {
    if (item.dir) return null
    val kind = FileDrop.mediaKind(item.mime, item.name)
    // Directories and items that mediaKind does not recognise as media get no thumbnail.
    if (kind.isEmpty()) return null
    val key = FileDrop.thumbKey(item)
    FileDrop.thumbs[key]?.let { return it }
    // Keys that failed before are not decoded again.
    if (key in FileDrop.thumbMiss) return null
    val b =
        try {
            FileDrop.decodeThumb(ctx, item, kind, px)
        } catch (t: Throwable) {
            null
        }
    // A decode that returned null or threw is recorded as a miss.
    if (b != null) {
        FileDrop.thumbs.put(key, b)
    } else {
        FileDrop.thumbMiss.add(key)
    }
    return b
}
