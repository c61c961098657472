/*
 * Classifies a file as a legacy container from its leading bytes and name, then re-encodes it with
 * FFmpeg. convert reads 16 header bytes, asks legacyKind for "audio" or "video", and tries a list
 * of encoder argument sets in order. It returns the output file, a display name and a MIME type,
 * or null when any step fails.
 */
package com.norletia.pro.downloads

import com.norletia.pro.media.FfmpegMux
import java.io.File

/**
 * Converts legacy media containers (FLV, AVI, ASF/WMV, MPEG-PS, RealMedia) to
 * MP4 / M4A with FFmpeg.
 */
object MediaConvert {

    /**
     * Compares each ASCII character's code with the byte at the same position after offset.
     */
    private fun hasMagic(bytes: ByteArray, offset: Int, ascii: String): Boolean {
        if (bytes.size < offset + ascii.length) return false
        return ascii.indices.all { bytes[offset + it] == ascii[it].code.toByte() }
    }

    /**
     * Legacy container kind from the first header bytes + the (possibly extension-less)
     * name: "video", "audio", or null = not legacy.
     */
    fun legacyKind(head: ByteArray, name: String): String? {
        // The extension only decides audio versus video for two header types; a name without a dot
        // gives "".
        val n = name.substringAfterLast('.', "").lowercase()
        val kind = when {
            hasMagic(head, 0, "FLV") -> "video"
            hasMagic(head, 0, "RIFF") && hasMagic(head, 8, "AVI ") -> "video"
            head.size >= 8 && head[0] == 0x30.toByte() && head[1] == 0x26.toByte() &&
                head[2] == 0xB2.toByte() && head[3] == 0x75.toByte() ->
                if (n == "wma") "audio" else "video"
            head.size >= 4 && head[0] == 0.toByte() && head[1] == 0.toByte() &&
                head[2] == 1.toByte() && head[3] == 0xBA.toByte() -> "video" // MPEG-PS
            hasMagic(head, 0, ".RMF") -> if (n == "ra") "audio" else "video"
            else -> return null
        }
        return kind
    }

    fun convert(src: File, name: String, onProgress: (Int) -> Unit): Triple<File, String, String>? {
        val head = ByteArray(16)
        // A read failure returns null before anything else runs.
        runCatching { src.inputStream().use { it.read(head) } }.getOrElse { return null }
        val kind = legacyKind(head, name) ?: return null
        if (!FfmpegMux.available()) return null
        val audio = kind == "audio"
        val ext = if (audio) "m4a" else "mp4"
        // Output sits beside the source, so "clip.flv" becomes "clip.flv.conv.mp4".
        val out = File(src.parentFile, "${src.name}.conv.$ext")
        // Duration feeds progress reporting and falls back to 0 on failure.
        val dur = runCatching { FfmpegMux.durationMs(src.absolutePath) }.getOrDefault(0L)
        fun cmd(venc: Array<String>) = arrayOf("-y", "-hide_banner", "-i", src.absolutePath) +
            venc + arrayOf("-c:a", "aac", "-b:a", "160k", "-movflags", "+faststart",
                out.absolutePath)
        // Hardware encoder (mediacodec) first, then the software mpeg4 encoder.
        val attempts = if (audio) listOf(arrayOf("-vn"))
            else listOf(
                arrayOf("-c:v", "h264_mediacodec", "-pix_fmt", "nv12", "-b:v", "5M"),
                arrayOf("-c:v", "mpeg4", "-q:v", "3"),
            )
        for (venc in attempts) {
            // An attempt counts only if FFmpeg reports success and the output exceeds 4096 bytes.
            if (FfmpegMux.run(cmd(venc), out, dur, onProgress = onProgress) && out.length() > 4096)
                // "clip.flv" gives "clip.mp4"; a dotless "clip" also gives "clip.mp4".
                return Triple(out, "${name.substringBeforeLast('.', name)}.$ext",
                    if (audio) "audio/mp4" else "video/mp4")
            // Removes a failed attempt's output before the next encoder runs.
            out.delete()
        }
        return null
    }
}
