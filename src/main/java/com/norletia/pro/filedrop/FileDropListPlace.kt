/*
 * Maps a browsing place to its item list by delegating to FileDrop's listing helpers. Media places
 * reuse listMedia, and the other places combine or filter file queries.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.os.Build
import android.provider.MediaStore

internal suspend fun fileDropListPlace(
    place: FileDrop.Place,
    ctx: Context,
): List<FileDrop.Item> {
    return when (place) {
        FileDrop.Place.PICTURES -> FileDrop.listMedia(ctx, FileDrop.Source.IMAGES)
        FileDrop.Place.VIDEOS -> FileDrop.listMedia(ctx, FileDrop.Source.VIDEOS)
        FileDrop.Place.MUSIC -> FileDrop.listMedia(ctx, FileDrop.Source.AUDIO)
        // Recents come first and distinctBy keeps the first entry per URI string, so a recent
        // entry wins over the same file from the 120-item query.
        FileDrop.Place.RECENT ->
            (FileDrop.recents(ctx) + FileDrop.queryFiles(ctx, null, 120))
                .distinctBy { it.uri.toString() }
        // The Downloads collection is only queried on API 29 and up; older devices get only the
        // app's own downloads list.
        FileDrop.Place.DOWNLOADS ->
            (
                if (Build.VERSION.SDK_INT >= 29) {
                    FileDrop.queryCollection(ctx, MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, 500)
                } else {
                    emptyList()
                }
            ) + FileDrop.appDownloads(ctx)
        FileDrop.Place.DOCUMENTS -> FileDrop.queryFiles(ctx, "Documents/", 500)
        else -> emptyList()
    }
}
