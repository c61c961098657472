package com.norletia.pro.music

/**
 * Equality covers every field, so the same uri with different tags is unequal.
 */
data class Track(
    val uri: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationMs: Long = 0,
    val albumId: Long = 0,
    /** MediaStore RELATIVE_PATH of the file. */
    val relPath: String = "",
    /** MediaStore MIME type. */
    val mime: String = "",
    /** HTTP cover for streams — overrides the MediaStore album-art URI. */
    val artUrl: String = "",
    /** MediaStore DATE_ADDED. */
    val dateAdded: Long = 0L,
    /** MediaStore GENRE ("" when untagged). */
    val genre: String = "",
) {
    /** Call-recorder match: a folder naming both "Call" and "Record",
     *  or a recorder-style title ("Call …_123456_123456"). */
    val isCallRecording: Boolean
        get() = relPath.contains("Call", true) && relPath.contains("Record", true) ||
            title.matches(Regex("""^Call .+_\d{6}_\d{6}$"""))

    /** Whether the track lies in Downloads or the app's own folder. */
    val fromDownloads: Boolean
        get() = relPath.startsWith("Download", true) || relPath.contains("NorletiaPro", true)
    /**
     * A stream cover wins. Otherwise a positive albumId gives the MediaStore URI, e.g. 42 gives
     * .../albumart/42. Otherwise the result is empty.
     */
    val albumArtUri: String get() =
        if (artUrl.isNotBlank()) artUrl
        else if (albumId > 0) "content://media/external/audio/albumart/$albumId" else ""
}
