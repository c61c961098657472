package com.norletia.pro.music

/**
 * Offline natural-language library search. Interprets a free-text phrase locally.
 * Handles phrases like "songs longer than 8 minutes", "songs by tame impala", "short songs",
 * "my favourites", "downloaded songs". Filler words such as "play", "songs" or "some" are
 * ignored, so they never wipe out the whole library.
 */
object MusicNl {

    fun filter(all: List<Track>, query: String, favs: Set<String> = emptySet()): List<Track> {
        var s = " " + query.lowercase().trim() + " "
        // An empty or blank query returns the whole library unchanged.
        if (s.isBlank()) return all
        var out = all

        // Duration: "longer/more than N min"
        Regex("\\b(?:longer|more) than (\\d+)\\s*(?:minutes?|min)").find(s)?.let {
            val minMs = it.groupValues[1].toLong() * 60_000L
            out = out.filter { t -> t.durationMs > minMs }
            // Each matched phrase is cut from the query so its words and number are not reused as
            // search terms below.
            s = s.replace(it.value, " ")
        }
        // Duration: "shorter/less than N min"
        Regex("\\b(?:shorter|less) than (\\d+)\\s*(?:minutes?|min)").find(s)?.let {
            val maxMs = it.groupValues[1].toLong() * 60_000L
            // The lower bound of 1 drops tracks with no known duration; "less than 3 min" keeps 1
            // to 179,999 ms.
            out = out.filter { t -> t.durationMs in 1 until maxMs }
            s = s.replace(it.value, " ")
        }
        // "short" means under 3 minutes.
        Regex("\\bshort\\b").let { r ->
            if (r.containsMatchIn(s)) { out = out.filter { t -> t.durationMs in 1 until 180_000L }; s = r.replace(s, " ") }
        }
        // "long" means over 6 minutes.
        Regex("\\blong\\b").let { r ->
            if (r.containsMatchIn(s)) { out = out.filter { t -> t.durationMs > 360_000L }; s = r.replace(s, " ") }
        }
        // Flags: favourites / downloads
        Regex("\\b(favou?rites?|liked)\\b").let { r ->
            if (r.containsMatchIn(s)) { out = out.filter { t -> t.uri in favs }; s = r.replace(s, " ") }
        }
        Regex("\\bdownload(s|ed)?\\b").let { r ->
            if (r.containsMatchIn(s)) { out = out.filter { t -> t.fromDownloads }; s = r.replace(s, " ") }
        }
        // Explicit "by artist"
        Regex("\\b(?:by|artist)\\s+(.+?)(?=\\s+(?:album|from)\\b|\\s*$)").find(s)?.let {
            val a = it.groupValues[1].trim()
            out = out.filter { t -> t.artist.lowercase().contains(a) }
            s = s.replace(it.value, " ")
        }
        // Explicit "from album" (only applied if it leaves any tracks)
        Regex("\\b(?:from\\s+album|album|from)\\s+(.+?)\\s*$").find(s)?.let {
            val a = it.groupValues[1].trim()
            val narrowed = out.filter { t -> t.album.lowercase().contains(a) }
            // When no album matches, the phrase stays in the query and its words must then match
            // as plain terms.
            if (narrowed.isNotEmpty()) { out = narrowed; s = s.replace(it.value, " ") }
        }

        // Drop filler words, then match remaining terms anywhere (title/artist/album/file).
        val stop = setOf("play", "songs", "song", "music", "tracks", "track", "some", "the", "a", "me", "my", "all", "of")
        val terms = Regex("\\s+").split(s).filter { it.isNotBlank() && it !in stop }
        if (terms.isEmpty()) return out
        return out.filter { t ->
            val hay = (t.title + " " + t.artist + " " + t.album + " " + t.relPath).lowercase()
            // Every remaining term must appear somewhere in the combined fields.
            terms.all { hay.contains(it) }
        }
    }
}
