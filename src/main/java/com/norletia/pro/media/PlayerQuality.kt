package com.norletia.pro.media

import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.LabelText

/**
 * Quality ladder helpers for the in-app player. They deal only in plain
 * values, so the selection logic does not need a real Player.
 */
object PlayerQuality {

    /** One selectable quality rung. [heightPx] is the sort + display key. */
    data class Source(
        val label: String,      // "1080p · HLS"
        val url: String,
        val audioUrl: String = "", // non-empty → separate audio stream
        val heightPx: Int = 0,  // 0 when the source doesn't report a height
        val kind: String = "direct",
    )

    /**
     * Build a human label, preferring the real pixel height, then a height
     * found in the label text, then the label itself, then "Source N". The
     * stream type is appended unless the base label already contains it.
     */
    fun label(raw: String, heightPx: Int, kind: String, index: Int): String {
        val cleanRaw = LabelText.clean(raw).trim()
        /**
         * A height is taken from the label only as 3–4 digits followed by "p", in either case. For
         * example, "Clip 720P" gives "720p".
         */
        val height = if (heightPx > 0) "${heightPx}p"
        else Regex("(\\d{3,4})p", RegexOption.IGNORE_CASE).find(cleanRaw)
            ?.groupValues?.get(1)?.let { "${it}p" }
        val mode = when (kind) {
            "hls" -> "HLS"
            "dash" -> "DASH"
            "av" -> "HD video+audio"
            else -> ""
        }
        /**
         * A blank label or "unknown" falls through to a 1-based name. For example, index 2 gives
         * "Source 3".
         */
        val base = height
            ?: cleanRaw.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
            ?: "Source ${index + 1}"
        /**
         * The stream type is dropped when the base already contains it. For example, label("HLS
         * master", 0, "hls", 0) stays "HLS master", while label("", 1080, "hls", 0) gives "1080p ·
         * HLS".
         */
        return (listOf(base) + listOf(mode)
            .filter { it.isNotBlank() && !base.contains(it, ignoreCase = true) })
            .joinToString(" · ")
    }

    /** Stable ordering for the picker: highest resolution first. */
    fun sorted(list: List<Source>): List<Source> =
        list.filter { it.url.isNotBlank() }.distinctBy { it.url }  // dedupe on URL only
            .sortedByDescending { it.heightPx }

    /** Automatic target = the highest rung we have. */
    fun highest(list: List<Source>): Source? = sorted(list).firstOrNull()

    // ── tab-separated (de)serialisation ────────

    fun encode(list: List<Source>): ArrayList<String> =
        ArrayList(list.map {
            // Tabs inside fields become spaces, so decode's split always sees these five columns
            // in this order.
            listOf(it.label, it.url, it.audioUrl, it.heightPx.toString(), it.kind)
                .joinToString("\t") { f -> f.replace('\t', ' ') }
        })

    fun decode(raw: List<String>?): List<Source> = (raw ?: emptyList()).mapNotNull {
        val p = it.split('\t')
        // Rows without a non-blank URL in the second column are dropped. Missing trailing columns
        // fall back to "", 0 and "direct".
        if (p.size >= 2 && p[1].isNotBlank())
            Source(p[0], p[1], p.getOrNull(2) ?: "", p.getOrNull(3)?.toIntOrNull() ?: 0, p.getOrNull(4) ?: "direct")
        else null
    }

    /**
     * Index of the track with the largest first value, ties broken by the
     * second value; -1 when there are no tracks.
     */
    fun bestVariant(tracks: List<Pair<Int, Int>>): Int {
        return tracks.indices.maxWithOrNull(compareBy({ tracks[it].first }, { tracks[it].second })) ?: -1
    }

    /** Build the ladder straight from resolved playback sources. */
    fun fromVideoSources(list: List<VideoSource>): List<Source> =
        list.filter { it.kind in listOf("direct", "hls", "dash", "av") }
            .mapIndexed { i, v -> Source(label(v.label, v.heightPx, v.kind, i), v.url, v.audioUrl, v.heightPx, v.kind) }

    /** Same, from download options, skipping local files and non-video direct files. */
    fun fromOptions(list: List<DownloadPrompt.Option>): List<Source> =
        list.filter { it.kind != "local" && (it.kind != "direct" || it.mime.isBlank() || it.mime.startsWith("video") || it.mime.startsWith("application/")) }
            .mapIndexed { i, o -> Source(label(o.label, o.heightPx, o.kind, i), o.url, o.audioUrl, o.heightPx, o.kind) }
}

/** Prefix of the message a quality pick reports, e.g. "Quality: 720p". */
const val PICKED_PREFIX = "Quality:"
private val HEIGHT_IN_TEXT = Regex("(\\d{3,4})p", RegexOption.IGNORE_CASE)

/** The source's pixel height, else the one its label names ("720p"), else null. */
fun PlayerQuality.Source.streamHeight(): Int? =
    heightPx.takeIf { it > 0 } ?: HEIGHT_IN_TEXT.find(label)?.groupValues?.get(1)?.toIntOrNull()

/** The height the source's URL names ("…/720p/…"), for sources whose label names none. */
fun PlayerQuality.Source.remoteReHeight(): Int? = HEIGHT_IN_TEXT.find(url)?.groupValues?.get(1)?.toIntOrNull()
