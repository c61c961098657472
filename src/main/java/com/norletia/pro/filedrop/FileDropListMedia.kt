/*
 * Lists up to 500 items from one shared MediaStore collection (images, videos or audio), newest
 * first. The source picks the collection URI, which is then queried for id, display name, MIME
 * type and size. Each row becomes an item whose content URI is the collection URI with the row id
 * appended. Any other source yields an empty list, and a failed query returns whatever rows were
 * read before the failure.
 */
package com.norletia.pro.filedrop

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

internal suspend fun fileDropListMedia(
    src: FileDrop.Source,
    ctx: Context,
): List<FileDrop.Item> {
    // Only the three media sources have a collection here; the else branch returns early so no
    // query runs.
    val uri =
        when (src) {
            FileDrop.Source.IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FileDrop.Source.VIDEOS -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            FileDrop.Source.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> return emptyList()
        }
    val out = mutableListOf<FileDrop.Item>()
    try {
        ctx.contentResolver.query(
            uri,
            arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
            ),
            null,
            null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { c ->
            while (c.moveToNext() && out.size < 500) {
                // Missing names and types fall back to "file" and the generic binary MIME type, so
                // every item has both strings set.
                out +=
                    FileDrop.Item(
                        name = c.getString(1) ?: "file",
                        uri = ContentUris.withAppendedId(uri, c.getLong(0)),
                        mime = c.getString(2) ?: "application/octet-stream",
                        size = c.getLong(3),
                    )
            }
        }
    } catch (t: Throwable) {
        // query or read failed; keep what was read so far
    }
    return out
}
