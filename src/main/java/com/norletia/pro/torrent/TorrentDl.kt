/*
 * Turns torrent snapshots into DlItem download rows. rows resolves a content uri for single-file
 * torrents that exist on disk, then passes each item to toDl, which derives status, file name,
 * mime type and a progress label. Row ids carry the "bt:" prefix, so isTorrent tells torrent rows
 * apart and hash recovers the torrent hash.
 */
package com.norletia.pro.torrent

import android.content.Context
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus

import java.io.File

object TorrentDl {
    const val PREFIX = "bt:"

    /** A torrent aggregates to ONE row (wrapper id "bt:<hash>"). */
    fun isTorrent(id: String) = id.startsWith(PREFIX)
    fun hash(id: String) = id.removePrefix(PREFIX)

    fun toDl(t: TorrentCore.TItem, uri: String? = null): DlItem {
        val name = t.name.ifBlank { "Torrent ${t.hash.take(8)}" }
        // Order sets precedence: an error beats completion, and completion beats pause, so
        // done=100, total=100 with paused=true gives COMPLETED.
        val status = when {
            t.error != null -> DlStatus.FAILED
            // The total > 0 guard keeps an unknown size of 0 with done=0 from counting as
            // complete.
            t.finished || (t.total > 0 && t.done >= t.total) -> DlStatus.COMPLETED
            t.paused -> DlStatus.PAUSED
            else -> DlStatus.RUNNING
        }
        // A multi-file torrent shows as one directory row named after the torrent.
        val single = t.files.size == 1
        return DlItem(
            id = PREFIX + t.hash,
            url = "magnet:?xt=urn:btih:${t.hash}",
            title = name,
            fileName = if (single) t.files[0].path.substringAfterLast('/') else name,
            mime = if (single) mimeOf(t.files[0].path) else "application/x-directory",
            source = "Torrent",
            referer = null,
            userAgent = null,
            kind = "torrent",
            totalBytes = if (t.total > 0) t.total else -1L,
            downloadedBytes = t.done,
            speedBps = t.downBps.toLong(),
            status = status,
            error = t.error,
            contentUri = uri,
            createdAt = 0L,
            etaSec = t.etaSec,
            phase = if (status == DlStatus.RUNNING) when {
                // Missing metadata is checked before the connecting case, so it wins when both
                // hold.
                !t.hasMeta -> "Getting metadata · ${t.peers} peers"
                t.downBps == 0 && t.done == 0L -> "Connecting · ${t.peers} peers · ${t.seeds} seeds"
                else -> ""
            } else "",
        )
    }

    /**
     * "a.tar.GZ" looks up "gz". A path with no dot looks up an empty extension.
     */
    fun mimeOf(path: String): String =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    /** Projects torrents into DlItem rows; single-file torrents get a content:// uri
     *  when the file exists on disk. */
    fun rows(ctx: Context, list: List<TorrentCore.TItem>): List<DlItem> =
        list.map { t ->
            val uri = if (t.files.size == 1) runCatching {
                // Any exception here, such as from getUriForFile, is caught by runCatching and
                // leaves the uri null.
                val f = File(t.savePath, t.files[0].path)
                if (f.isFile) FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
                    .toString() else null
            }.getOrNull() else null
            toDl(t, uri)
        }
}
