package com.norletia.pro.media

/**
 * Pure (Android-free) decisions for the video+audio merge step.
 */
object MuxPlan {

    enum class Action { MOVE, REMUX }

    data class Input(val path: String, /** true when [path] is a concat-list file, not a raw file */ val concatList: Boolean = false)

    /**
     * HLS decision. MOVE (no remux) only when the download collapsed to a single part whose
     * sniffed container is already MP4-family (mp4, mov, m4a, 3gp). Everything else goes
     * through the ffmpeg REMUX path.
     */
    fun decide(sniffed: String, pieces: Int): Action =
        if (pieces <= 1 && (sniffed == "mp4" || sniffed == "mov" || sniffed == "m4a" || sniffed == "3gp")) Action.MOVE
        else Action.REMUX

    /**
     * DIRECT video (+audio) decision. A fragmented file always goes through REMUX; a
     * non-fragmented mp4/m4v MOVEs; any other container is REMUXed.
     */
    fun decideDirect(sniffed: String, fragmented: Boolean): Action = when {
        // Fragmentation is checked first, so a fragmented mp4 still REMUXes.
        fragmented -> Action.REMUX
        sniffed == "mp4" || sniffed == "m4v" -> Action.MOVE
        else -> Action.REMUX
    }

    /**
     * ffmpeg args for a stream-copy REMUX of one input (optionally audio-only) or of a
     * video input plus an audio input. `genpts` regenerates missing presentation times and
     * `discardcorrupt` drops malformed packets; source timestamps are kept with `copyts`
     * unless an input is a concat list.
     */
    fun ffmpegArgs(inputs: List<Input>, out: String, audioOnly: Boolean = false): Array<String> {
        // An empty input list throws IllegalArgumentException.
        require(inputs.isNotEmpty())
        val args = mutableListOf<String>()
        // -y: overwrite the (pre-created) temp out; -nostdin: never block on stdin.
        args += listOf("-hide_banner", "-y", "-nostdin", "-loglevel", "error")
        // Regenerate PTS, drop corrupt packets.
        args += listOf("-fflags", "+genpts+discardcorrupt")
        inputs.forEach { i ->
            if (i.concatList) args += listOf("-f", "concat", "-safe", "0")
            args += listOf("-i", i.path)
        }
        // One input maps optional streams. Two inputs map input 0's video and input 1's audio
        // without `?`, so a missing stream fails the run.
        if (inputs.size == 1) {
            if (!audioOnly) args += listOf("-map", "0:v:0?")  // ? = optional (skip if absent)
            args += listOf("-map", "0:a:0?")
        } else {
            args += listOf("-map", "0:v:0", "-map", "1:a:0")  // the single video + single audio stream
        }
        // Stream copy; drop data and subtitle streams.
        args += listOf("-c", "copy", "-dn", "-sn", "-ignore_unknown")
        // Keep source timestamps only when no input is a concat list.
        if (inputs.none { it.concatList }) args += "-copyts"
        // Shifts timestamps so the first starts at zero, which matters when -copyts keeps large
        // source offsets.
        args += "-avoid_negative_ts"; args += "make_zero"
        // A large queue avoids muxing-queue overflow on sparse streams; delta 0 waits for packets
        // from every stream before interleaving.
        args += listOf("-max_muxing_queue_size", "9999", "-max_interleave_delta", "0")
        // ipod (m4a) muxer for audio-only output, mp4 otherwise; faststart moves the index to
        // the front and strict experimental lets the muxer accept experimental streams.
        val fmt = if (audioOnly) "ipod" else "mp4"
        args += listOf("-movflags", "+faststart", "-strict", "experimental", "-f", fmt, out)
        return args.toTypedArray()
    }

    /**
     * concat-demuxer list ([ffconcat version 1.0]). Paths are single-quoted with
     * embedded `'` escaped POSIX-style (`'\''`) so names with apostrophes survive.
     */
    fun concatList(paths: List<String>): String {
        val sb = StringBuilder("ffconcat version 1.0\n")
        // Example: /a/it's.ts becomes file '/a/it'\''s.ts'.
        paths.forEach { sb.append("file '").append(it.replace("'", "'\\''")).append("'\n") }
        return sb.toString()
    }

    // ── Progress math ──

    /**
     * Discontinuity-group id per media URI from an HLS media playlist. The group increments
     * on an EXT-X-DISCONTINUITY tag that follows a URI line (a leading tag or repeated tags
     * count once at most); the URI line after a discontinuity gets the new group. One entry
     * per non-comment, non-empty line, in order.
     */
    fun discontinuityGroups(playlist: String): List<Int> {
        val out = ArrayList<Int>()
        var group = 0
        var pendingDisc = false
        playlist.lines().forEach { line ->
            val t = line.trim()
            if (t.isEmpty()) return@forEach
            // The -SEQUENCE tag shares this prefix, so it is excluded explicitly.
            if (t.startsWith("#EXT-X-DISCONTINUITY") && !t.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
                pendingDisc = true
            } else if (!t.startsWith("#")) {
                // A discontinuity before the first URI keeps group 0. Example: a, DISC, b, DISC,
                // DISC, c gives 0, 1, 2.
                if (pendingDisc && out.isNotEmpty()) group++
                out += group
                pendingDisc = false
            }
        }
        return out
    }

    /** Total media duration in ms = sum of `#EXTINF` durations (unparsable values count as 0). */
    fun playlistDurationMs(playlist: String): Long {
        var s = 0.0
        // Example: #EXTINF:4.5 and #EXTINF:5.5 sum to 10.0, returning 10000. A value like 1.2.3
        // matches the regex but adds 0.
        Regex("#EXTINF:([0-9.]+)").findAll(playlist).forEach { s += it.groupValues[1].toDoubleOrNull() ?: 0.0 }
        return (s * 1000).toLong()
    }

    /**
     * ffmpeg `-progress` percent against the known duration, capped at 99.
     * Returns -1 when no duration is known.
     */
    fun percent(timeMs: Double, durationMs: Long): Int =
        if (durationMs <= 0) -1 else ((timeMs / durationMs) * 100).toInt().coerceIn(0, 99)
}
