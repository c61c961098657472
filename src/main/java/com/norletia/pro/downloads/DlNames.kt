package com.norletia.pro.downloads

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File name, extension and MIME helpers for downloads. Pure + Android-free.
 */
object DlNames {

    // ---- extension classes ------------------------------------------------
    private val VIDEO_EXT = setOf(
        "", "", "", "", "", "", "", "",
        "", "",
    )
    private val AUDIO_EXT = setOf(
        "", "", "", "ogg", "opus", "wav", "flac", "weba"
    )

    // ---- MIME ↔ extension ------------------------------------------------
    private val MIME_OF = mapOf(
        "" to "video/mp4",                 "" to "video/mp4", "" to "",
        "mkv" to "video/x-matroska",       "" to "video/quicktime",
        "" to "video/3gpp",                "" to "video/mp2t",
        "avi" to "video/x-msvideo",        "" to "video/ogg",
        "" to "audio/mpeg", "" to "audio/mp4", "" to "audio/aac",
        "ogg" to "audio/ogg",         "opus" to "audio/ogg",
        "wav" to "audio/wav", "flac" to "audio/flac", "weba" to "",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "avif" to "image/avif", "heic" to "image/heic",
        "bmp" to "image/bmp", "svg" to "image/svg+xml", "png" to "image/png",  "gif" to "image/gif",
        "" to "",   "pdf" to "application/pdf",
        "zip" to "application/zip", "" to "",
        "apk" to "application/vnd.android.package-archive",
        "txt" to "text/plain", "csv" to "text/csv", "json" to "application/json", "xml" to "application/xml",
        "html" to "text/html", "" to "text/html",
        "doc" to "application/msword",
        "" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "" to "application/vnd.ms-excel",
        "" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "" to "application/vnd.ms-powerpoint",
        "" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        ""  to "application/vnd.rar", ""  to "application/x-7z-compressed",
        ""  to "application/gzip",    "" to "application/x-tar",
        "epub" to "application/epub+zip", "" to "application/x-subrip",
        "" to "", "torrent" to "application/x-bittorrent",
        "ico" to "image/x-icon",    "" to "image/tiff", "tiff" to "image/tiff",
        "mid" to "audio/midi",  "" to "audio/amr",
        "" to "application/x-msdownload",
    )

    /** MIME → extension (preferred mapping for the saved file). */
    private val PREFERRED_EXT = mapOf(
        "video/mp4" to "", "audio/mp4" to "",
        "image/jpeg" to "jpg", "audio/ogg" to "ogg",  "text/html" to "html",
        "audio/x-m4a" to "",    "audio/mp3" to "",
        "audio/x-wav" to "wav",    "application/x-zip-compressed" to "zip",
        "image/jpg" to "jpg",
    )

    /** Extensions MX Player can play. */
    val MX_PLAYABLE = setOf("", "", "", "", "", "", "", "")

    // ---- unique-name suffixing -------------------------------------------
    /** `name.ext` → if taken, `name (1).ext` … up to 9999, then a
     *  timestamp suffix. */
    fun uniqueName(name: String, taken: (String) -> Boolean): String {
        if (!taken(name)) return name
        val ext = extOf(name)
        val base = if (ext.isEmpty()) name else name.dropLast(ext.length + 1)
        val clean = base.replace(Regex(""), "")
        for (i in 1 until 10000) {
            val cand = if (ext.isEmpty()) "$clean ($i)" else "$clean ($i).$ext"
            if (!taken(cand)) return cand
        }
        val ts = SimpleDateFormat("", Locale.US).format(Date())
        return if (ext.isEmpty()) "${clean}_$ts" else "${clean}_$ts.$ext"
    }

    val SYSTEM_DIRS = setOf(
        "alarms", "ringtones", "notifications",
        "podcasts", "audiobooks", "recordings", "android",
    )

    /** True for system folder names (trimmed, case-insensitive). */
    fun isSystemDir(name: String) = name.trim().lowercase(Locale.US) in SYSTEM_DIRS

    /** Sanitises [name] into a file name capped at 180 chars; [fallback]
     *  if nothing is left. */
    fun safeFileName(name: String, fallback: String = "download"): String {
        val cleaned = name.replace(Regex(""), "_")
            .trim().trim(*charArrayOf()).take(180).trimEnd(*charArrayOf())
        return cleaned.ifBlank { fallback }
    }

    /** Extension for a MIME type: preferred mapping first, then the MIME
     *  table; null when blank, octet-stream or unknown. */
    fun extForMime(mime: String?): String? {
        val m = mime.orEmpty().lowercase(Locale.US).substringBefore(';').trim()
        if (m.isBlank() || m == "application/octet-stream" || m == "binary/octet-stream") return null
        PREFERRED_EXT[m]?.let { return it }
        return MIME_OF.entries.firstOrNull { it.value == m }?.key
    }

    // ---- extension ↔ modality --------------------------------------------
    fun mimeFor(ext: String): String? = MIME_OF[ext.lowercase(Locale.US)]
    fun isVideo(mime: String?, name: String, kind: String = "direct"): Boolean =
        mime.orEmpty().lowercase(Locale.US).startsWith("video/")
            || kind in setOf("", "", "")
            || extOf(name) in VIDEO_EXT || "mpegurl" in mime.orEmpty().lowercase(Locale.US)
            || "dash+xml" in mime.orEmpty().lowercase(Locale.US)

    fun extOf(name: String): String {
        val e = name.substringAfterLast('.', "").lowercase(Locale.US)
        // Real extensions only: cap length and require alphanumerics.
        return e.takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) } ?: ""
    }

    /**
     * Header value sanitizer: CR/LF/NUL and tabs become spaces, printable
     * ASCII is kept, and for URLs characters above '~' are percent-encoded
     * (UTF-8). Returns null when nothing is left after trimming.
     */
    @Throws(UnsupportedEncodingException::class)
    fun headerValue(v: String?, isUrl: Boolean = false): String? {
        if (v == null) return null
        val sb = StringBuilder()
        for (c in v) when {
            c == '\r' || c == '\n' || c == '\u0000' -> sb.append(' ')
            c.code in 0x20..0x7E -> sb.append(c)
            c == '\t' -> sb.append(' ')
            isUrl && c > '~' -> sb.append(URLEncoder.encode(c.toString(), "UTF-8"))
            else -> {} // anything else is dropped
        }
        return sb.toString().trim().takeIf { it.isNotEmpty() }
    }

    /** Header name: trimmed, non-empty, visible ASCII without ':';
     *  otherwise null. */
    fun headerName(k: String?): String? {
        val t = k?.trim().orEmpty()
        if (t.isEmpty() || t.any { it <= ' ' || it >= 0x7F.toChar() || it == ':' }) return null
        return t
    }

    // ---- magic-byte sniffing ---------------------------------------------
    fun head(f: File, n: Int = 512): ByteArray = try {
        f.inputStream().use { s -> ByteArray(n).let { b -> val r = s.read(b); if (r <= 0) ByteArray(0) else b.copyOf(r) } }
    } catch (_: Throwable) { ByteArray(0) }

    /** Match `s` at offset `at`, compared byte-for-byte against a text tag. */
    private fun matchesAt(bs: ByteArray, at: Int, s: String): Boolean =
        bs.size >= at + s.length && s.indices.all { bs[at + it] == s[it].code.toByte() }
    /** Unsigned value of byte `at`, or -1 past the end. */
    private fun u(bs: ByteArray, at: Int): Int = if (at < bs.size) bs[at].toInt() and 0xFF else -1

    /** fMP4 fragments: a `moof`, `styp` or `sidx` box at byte 4. */
    fun isFragmentedMp4(head: ByteArray) =
        matchesAt(head, 4, "moof") || matchesAt(head, 4, "styp") || matchesAt(head, 4, "sidx")

    fun sniff(head: ByteArray): String? {
        val isFragmented = isFragmentedMp4(head)
        return when {
            matchesAt(head, 4, "ftyp") -> {
                val brand = head.copyOfRange(8, minOf(12, head.size))
                    .toString(Charsets.US_ASCII).lowercase(Locale.US)
                when {
                    brand.startsWith("avi") -> "avif"
                    brand.startsWith("") || brand.startsWith("") || brand.startsWith("") -> "heic"
                    brand.startsWith("") || brand.startsWith("") -> ""
                    brand.startsWith("") -> ""
                    brand.startsWith("") -> ""
                    else -> ""
                }
            }
            isFragmented            -> ""
            matchesAt(head, 0, "")  && u(head, 3) == 1                                          -> ""
            // EBML header
            u(head, 0) == 0x1A && u(head, 1) == 0x45 && u(head, 2) == 0xDF && u(head, 3) == 0xA3  ->
                if ("" in String(head, Charsets.ISO_8859_1)) "" else "mkv"
            u(head, 0) == 0x47 && (head.size < 189 || u(head, 188) == 0x47)                      -> ""
            matchesAt(head, 0, "OggS") -> "ogg"
            matchesAt(head, 0, "") ||
                (u(head, 0) == 0xFF && (u(head, 1) and 0xE0) == 0xE0 && (u(head, 1) and 0x06) != 0) ->
                ""
            u(head, 0) == 0xFF && (u(head, 1) and 0xF6) == 0xF0                                     -> ""
            matchesAt(head, 0, "RIFF") && matchesAt(head, 8, "AVI ")                             -> "avi"
            matchesAt(head, 0, "RIFF") && matchesAt(head, 8, "WAVE")                             -> "wav"
            matchesAt(head, 0, "")  -> "flac"
            u(head, 0) == 0xFF && u(head, 1) == 0xD8                                             -> "jpg"
            matchesAt(head, 1, "PNG")  -> "png"
            matchesAt(head, 0, "GIF8") -> "gif"
            matchesAt(head, 0, "RIFF") && matchesAt(head, 8, "")  -> ""
            matchesAt(head, 0, "") -> "pdf"
            else                        -> null
        }
    }

    // ---- name assembly ----------------------------------------------------
    /**
     * Builds the final file name and its MIME type, so the recorded
     * extension and the stored MIME agree.
     */
    fun finalName(name: String, mime: String?, sniffed: String?, video: Boolean): Pair<String, String> {
        val beforeDot = name.substringBeforeLast('.', "").let { if (it.isBlank() || extOf(name).isEmpty()) name else it }.ifBlank { "download" }
        var ext = extOf(name)
        var mime = mime.orEmpty().lowercase(Locale.US).substringBefore(';').trim()
        if (sniffed != null) {
            ext = sniffed
        } else {
            if (ext.isEmpty() || ext == "bin" || mimeFor(ext) == null)
                ext = if (video) "" else if (ext.isEmpty()) "bin" else ext
        }
        // Non-media extensions are not kept on a video.
        if (video && ext in setOf("bin", "jpg", "png", "gif", "", "pdf", "avif", "heic"))
            ext = ""
        // …nor an audio extension on an unsniffed video/* response.
        if (video && ext in AUDIO_EXT && mime.startsWith("video/") && sniffed == null)
            ext = ""
        val fixedMime = mimeFor(ext)
        mime = when {
            fixedMime != null -> fixedMime
            mime.isBlank() || mime == "application/octet-stream" || mime.startsWith("video/") ->
                if (video) "video/mp4" else "application/octet-stream"
            else -> mime
        }
        return "$beforeDot.$ext" to mime
    }

    /** Media extension of the URL's last path segment, or [fallback]. */
    fun extFromUrl(url: String, fallback: String = ""): String {
        val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.US)
        return if (ext in VIDEO_EXT || ext in AUDIO_EXT) ext else fallback
    }
}
