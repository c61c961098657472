package com.norletia.pro.filedrop

import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor

/**
 * Sets a MediaMetadataRetriever's data source from an open descriptor; it does not close the
 * descriptor itself.
 */
internal class FileDropVideoFrameUriPfd(private val pfd: ParcelFileDescriptor) :
    (MediaMetadataRetriever) -> Unit {
    override fun invoke(it: MediaMetadataRetriever) = it.setDataSource(pfd.fileDescriptor)
}
