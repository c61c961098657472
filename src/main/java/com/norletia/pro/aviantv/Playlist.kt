package com.norletia.pro.aviantv

/** A user M3U playlist: [url] is null for pasted text; [count] channels at the last refresh. */
data class Playlist(val id: String, val name: String, val url: String?, val added: Long, val count: Int)
