/*
 * Fetches the text at u, adds it to Repo as a playlist, and reports the resulting channel count.
 */
package com.norletia.pro.aviantv

internal class AddPlaylistMessage(private val name: String, private val u: String) : () -> String {
    override fun invoke(): String =
        "Added “$name”: ${Repo.addPlaylist(name, u, Repo.fetchText(u))} channels"
}
