package com.norletia.pro.filedrop

import android.media.MediaMetadataRetriever

/**
 * Sets a MediaMetadataRetriever's data source from a file path string.
 */
internal class FileDropVideoFramePath(private val path: String) : (MediaMetadataRetriever) -> Unit {
    override fun invoke(it: MediaMetadataRetriever) = it.setDataSource(path)
}
