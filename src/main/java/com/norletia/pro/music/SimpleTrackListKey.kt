package com.norletia.pro.music

/** Row key for the simple track list: index and track URI. */
internal object SimpleTrackListKey : (Int, Track) -> Any {
    /**
     * The index is part of the key, so duplicate URIs still get distinct keys.
     */
    override fun invoke(i: Int, t: Track): Any = "$i|${t.uri}"
}
