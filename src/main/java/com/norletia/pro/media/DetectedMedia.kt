package com.norletia.pro.media

import java.net.URI
import java.util.Locale

/**
 * A media stream discovered on a page.
 *
 * @param url         the stream URL.
 * @param label       short group label.
 * @param mimeHint    MIME type when known; "" otherwise.
 * @param source      how it was found; "network" by default.
 * @param format      container / protocol class (e.g. hls, mpd, m3u8); "unknown" by default.
 * @param quality     declared quality label when known (e.g. "1080p"); "unknown" by default.
 * @param sizeBytes   declared size in bytes when known; -1 = unknown.
 * @param protectedDrm flagged DRM-protected; excludes it from playback and direct download.
 */
data class DetectedMedia(
    val url: String,
    val label: String = "Media",
    val mimeHint: String = "",
    val source: String = "network",
    val format: String = "unknown",
    val quality: String = "unknown",
    val sizeBytes: Long = -1L,
    val suggestedName: String = "",
    val protectedDrm: Boolean = false,
) {
    /** Title shown in the picker; falls back to a name guessed from the URL. */
    val displayTitle: String get() = suggestedName.ifBlank { guessName() }

    /** Best-effort file name when no page title is known. */
    fun guessName(): String {
        return try {
            val path = URI(url).path ?: url
            val base = path.substringAfterLast('/').substringBefore('?')
            if (base.isNotBlank()) base else "downloadfile"
        } catch (_: Exception) { "downloadfile" }
    }

    /** Human-readable size ("142.3 MB"); empty when unknown. */
    fun formatSize(): String {
        // Both 0 and the -1 "unknown" marker give an empty string.
        if (sizeBytes <= 0) return ""
        val kb = sizeBytes / 1024.0
        val mb = kb / 1024.0
        return when {
            // Locale.US keeps '.' as the decimal mark. Example: 1048576 gives "1.0 MB", and 1536
            // rounds to "2 KB".
            mb >= 1.0 -> String.format(java.util.Locale.US, "%.1f MB", mb)
            kb >= 1.0 -> String.format(java.util.Locale.US, "%.0f KB", kb)
            else -> "$sizeBytes B"
        }
    }

    /** True when this is a segmented manifest (HLS / DASH) — playable but not raw-downloadable. */
    fun isManifest(): Boolean {
        val f = format.lowercase(java.util.Locale.US)
        // A declared format decides before the URL is checked.
        if (f == "hls" || f == "mpd" || f == "m3u8") return true
        val u = url.lowercase(java.util.Locale.US)
        return u.contains(".m3u8") || u.contains(".mpd")
    }

    /** Playable in the internal player if it's video/audio (incl. HLS/DASH), not DRM. */
    fun isPlayable(): Boolean {
        if (protectedDrm) return false
        val f = format.lowercase(java.util.Locale.US)
        if (f in PLAYABLE) return true
        val m = mimeHint.lowercase(java.util.Locale.US)
        if (m.startsWith("video/") || m.startsWith("audio/")) return true
        // Matches HLS types such as application/vnd.apple.mpegurl, and application/dash+xml.
        if (m.contains("mpegurl") || m.contains("dash+xml")) return true
        return MEDIA_EXT.containsMatchIn(url)
    }

    /** Safe raw-download path — direct media over http(s), not manifest, not DRM. */
    fun isDirectDownloadable(): Boolean {
        if (protectedDrm) return false
        if (isManifest()) return false
        val u = url.trim().lowercase(java.util.Locale.US)
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        if (u.contains("widevine") || u.contains("playready") || u.contains("drm=1")) return false
        return DIRECT_EXT.containsMatchIn(u)
    }

    companion object {
        private val PLAYABLE = setOf("mp4", "webm", "mkv", "mov", "m4v", "3gp", "ogv", "ts", "m3u8", "hls", "mpd", "mp3", "m4a", "aac", "ogg", "wav", "flac", "opus")
        private val MEDIA_EXT = Regex("\\.(mp4|webm|mkv|mov|m4v|3gp|mp3|m4a|aac|ogg|wav|flac|m3u8|mpd)([?&#]|$)", RegexOption.IGNORE_CASE)
        /**
         * The extension must be followed by ?, &, # or the end, so "/a.mp4/b" doesn't match.
         * Manifests are not in this list.
         */
        private val DIRECT_EXT = Regex("\\.(mp4|webm|mkv|mov|m4v|mp3|m4a|aac|ogg|wav|flac)([?&#]|$)", RegexOption.IGNORE_CASE)
    }
}
