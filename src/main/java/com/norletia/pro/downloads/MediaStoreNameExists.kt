/*
 * Asks the MediaStore Downloads collection whether an entry with the exact display name already
 * exists under the app's folder in the public Downloads directory.
 */
package com.norletia.pro.downloads

import android.content.ContentResolver
import android.os.Environment
import android.provider.MediaStore

class MediaStoreNameExists(private val resolver: ContentResolver) : (String) -> Boolean {
    /**
     * A null cursor, any query exception, or zero rows all yield false. The trailing % matches any
     * relative path that starts with that prefix.
     */
    override fun invoke(n: String) = runCatching {
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH} LIKE ?",
            arrayOf(n, "${Environment.DIRECTORY_DOWNLOADS}/NorletiaPro%"), null)?.use { it.count > 0 } ?: false
    }.getOrDefault(false)
}
