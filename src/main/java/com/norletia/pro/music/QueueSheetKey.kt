package com.norletia.pro.music

// Key of a queue row: its position together with the track uri.
internal object QueueSheetKey : (Int, Track) -> Any {
    /**
     * Index keeps duplicate uris distinct, but a moved row gets a new key.
     */
    override fun invoke(index: Int, track: Track): Any = "$index|${track.uri}"
}
