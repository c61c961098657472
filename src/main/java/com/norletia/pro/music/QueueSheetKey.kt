package com.norletia.pro.music

// Key of a queue row: how many earlier rows hold the same uri, together with the track uri.
internal object QueueSheetKey : (Int, Track) -> Any {
    /**
     * The count keeps duplicate uris distinct, and a row moved past other tracks keeps its key.
     */
    override fun invoke(seen: Int, track: Track): Any = "$seen|${track.uri}"
}
