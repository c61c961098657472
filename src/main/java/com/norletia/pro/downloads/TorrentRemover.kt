/*
 * Removes the torrent for the given string by calling Torrents.remove with true.
 */
package com.norletia.pro.downloads

import com.norletia.pro.torrent.Torrents

internal object TorrentRemover : (String) -> Unit {
    override fun invoke(h: String) {
        Torrents.remove(h, true)
    }
}
