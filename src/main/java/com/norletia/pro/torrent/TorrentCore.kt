package com.norletia.pro.torrent

/**
 * Torrents model. A torrent aggregates into ONE DlItem; its files are kept in [TItem.files].
 */
object TorrentCore {

    /**
     * path is relative to TItem.savePath; joining the two locates the file on disk.
     */
    data class TFile(
        val index: Int,        // file index within the torrent
        val path: String,
        val size: Long,
        val wanted: Boolean,
    )

    /**
     * done and total are byte counts; a total of zero or less is shown as unknown, with totalBytes
     * -1.
     */
    data class TItem(
        val hash: String,
        val name: String,
        val progress: Float,
        val downBps: Int,
        val upBps: Int,
        val peers: Int,
        val seeds: Int,
        val state: String,
        val paused: Boolean,
        val sequential: Boolean,
        val done: Long,
        val total: Long,
        val hasMeta: Boolean,
        val finished: Boolean,
        val files: List<TFile>,
        val savePath: String,
        val error: String? = null,
        val etaSec: Long? = null,
    )
}
