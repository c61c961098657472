package com.norletia.pro.torrent

import android.content.Context

/** No-op stub: the torrent operations do nothing and [rows] stays empty. */
object Torrents {
    /**
     * Nothing in this object writes to it, so it stays the empty list.
     */
    val rows: kotlinx.coroutines.flow.MutableStateFlow<List<TorrentCore.TItem>> =
        kotlinx.coroutines.flow.MutableStateFlow(emptyList())

    fun pause(h: String) = Unit
    fun resume(ctx: Context, h: String) = Unit
    fun remove(h: String, files: Boolean) = Unit
    suspend fun diagnostics(h: String): String = ""
}
