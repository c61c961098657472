package com.norletia.pro.filedrop

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Sets a MediaMetadataRetriever's data source from a content URI, resolved through the given
 * context.
 */
internal class FileDropVideoFrameUri(private val ctx: Context, private val u: Uri) :
    (MediaMetadataRetriever) -> Unit {
    override fun invoke(it: MediaMetadataRetriever) = it.setDataSource(ctx, u)
}
