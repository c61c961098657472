/*
 * Holds a named playlist as a list of PlEntry items, compared by value.
 */
package com.norletia.pro.music

data class Playlist(
    val name: String,
    val entries: List<PlEntry>,
)
