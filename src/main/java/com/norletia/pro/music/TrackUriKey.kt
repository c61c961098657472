package com.norletia.pro.music

/**
 * Key function that uses each track's URI as its list key and ignores the index.
 */
private object TrackUriKey : (Int, Track) -> Any {
    override fun invoke(i: Int, t: Track): Any = t.uri
}
