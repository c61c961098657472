package com.norletia.pro.music

/** A library grouping: how to derive a group name from a track, sort the groups, and collect the tracks. */
object MusicGroups {
    enum class Kind(val title: String) {
        FOLDER("Folders"),
        ARTIST("Artists"),
        ALBUM("Albums"),
        GENRE("Genres"),
    }

    data class Group(val name: String, val tracks: List<Track>)

    fun keyOf(k: Kind, t: Track): String = when (k) {
        /**
         * "Music/Rock/" keys as "Music/Rock"; an empty path falls into "Other".
         */
        Kind.FOLDER -> t.relPath.trimEnd('/').ifBlank { "Other" }
        Kind.ARTIST -> t.artist.ifBlank { "Unknown artist" }
        Kind.ALBUM -> t.album.ifBlank { "Unknown album" }
        Kind.GENRE -> t.genre.ifBlank { "Unknown genre" }
    }

    /**
     * Placeholder groups sort last, since false orders before true; any real name starting with
     * "Unknown" sinks too. Tracks sort by album, then title, ignoring case.
     */
    fun group(k: Kind, tracks: List<Track>): List<Group> =
        tracks.groupBy { keyOf(k, it) }
            .map { (name, ts) -> Group(name, ts.sortedWith(compareBy({ it.album.lowercase() }, { it.title.lowercase() }))) }
            .sortedWith(compareBy({ it.name.startsWith("Unknown") || it.name == "Other" }, { it.name.lowercase() }))

    /** Short display name: folders show their last segment only; everything else unchanged. */
    fun shortName(k: Kind, name: String): String =
        if (k == Kind.FOLDER) name.substringAfterLast('/').ifBlank { name } else name
}
