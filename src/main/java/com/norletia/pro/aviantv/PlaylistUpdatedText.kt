/*
 * Each invoke runs Repo.refreshPlaylist again and reports its returned count.
 */
package com.norletia.pro.aviantv

class PlaylistUpdatedText(private val playlist: Playlist) : () -> String {
    override fun invoke() = "Updated: ${Repo.refreshPlaylist(playlist)} channels"
}
