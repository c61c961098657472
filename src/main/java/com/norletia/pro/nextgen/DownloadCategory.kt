/*
 * Sorts a download into a tab bucket using its MIME type and its file name's extension, where a
 * match on either one is enough; anything unmatched falls to OTHER.
 */
package com.norletia.pro.nextgen

/** A friendly bucket for the downloads manager tabs. */
enum class DownloadCategory(val label: String) {
    ALL("All"), VIDEO("Video"), AUDIO("Audio"),
    IMAGES("Images"), DOCUMENTS("Documents"), OTHER("Other");

    companion object {
        private val DOC_EXT = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv",
            "rtf", "odt", "ods", "odp", "epub", "md", "html", "htm", "mhtml")
        private val VID_EXT = setOf("mp4", "webm", "mkv", "mov", "avi", "3gp", "m4v", "ts", "m3u8", "mpd", "flv")
        private val AUD_EXT = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "weba", "amr")
        private val IMG_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "heic", "avif", "ico")

        /** Classify by MIME type ([mime]) and file [name]'s extension. */
        fun of(mime: String?, name: String?): DownloadCategory {
            val m = mime.orEmpty().lowercase()
            // Takes the text after the last dot (empty when there is none), then drops any query
            // part, so "clip.MP4?x=1" gives "mp4".
            val ext = name.orEmpty().substringAfterLast('.', "").lowercase().substringBefore('?')
            // The first matching branch wins, so "video/mp4" with a ".mp3" name lands in VIDEO;
            // ALL is never returned here.
            return when {
                m.startsWith("video/") || ext in VID_EXT -> VIDEO
                m.startsWith("audio/") || ext in AUD_EXT -> AUDIO
                m.startsWith("image/") || ext in IMG_EXT -> IMAGES
                m.startsWith("text/") || m.contains("pdf") || m.contains("document") ||
                    m.contains("msword") || m.contains("sheet") || m.contains("presentation") ||
                    m.contains("epub") || ext in DOC_EXT -> DOCUMENTS
                else -> OTHER
            }
        }
    }
}
