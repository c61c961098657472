package com.norletia.pro.convert

/**
 * Pure knowledge of the converter: which targets each source type can be converted to, and the
 * ffmpeg argument lists for a fast stream-copy vs a full re-encode. No Android calls → unit-testable.
 *
 * The output path is always the LAST arg.
 */
object ConvSpec {
    val VIDEO = listOf("mp4", "mkv", "webm", "avi", "mov", "3gp", "flv", "ts", "m4v", "mpg", "mpeg", "wmv")
    val AUDIO = listOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "wma", "amr")
    val IMAGE = listOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif")

    val VIDEO_OUT = listOf("mp4", "mkv", "avi", "mov", "3gp")
    val AUDIO_OUT = listOf("mp3", "m4a", "wav", "flac", "ogg", "opus")
    val IMAGE_OUT = listOf("jpg", "png", "webp")

    val VIDEO_Q = listOf("Original", "1080p", "720p", "480p", "360p", "240p")
    val AUDIO_Q = listOf("Original", "320 kbps", "192 kbps", "128 kbps", "96 kbps", "64 kbps")
    val IMAGE_Q = listOf("Original", "High", "Medium", "Low")

    enum class Kind { VIDEO, AUDIO, IMAGE, OTHER } // OTHER = unsupported

    /**
     * Only the last dot counts, lowercased and cut to five characters. A name with no dot gives an
     * empty string, so kindOf then relies on mime.
     */
    fun ext(name: String): String = name.substringAfterLast('.', "").lowercase().take(5)

    fun kindOf(name: String, mime: String = ""): Kind {
        val e = ext(name); val m = mime.lowercase()
        return when {
            // Within each branch the extension is tested before mime, and video is tested first,
            // so a video extension wins over an audio mime.
            e in VIDEO || m.startsWith("video/") -> Kind.VIDEO
            e in AUDIO || m.startsWith("audio/") -> Kind.AUDIO
            e in IMAGE || m.startsWith("image/") -> Kind.IMAGE
            else -> Kind.OTHER
        }
    }

    /** Target formats for a kind (Video includes extracting audio). */
    fun formats(k: Kind): List<String> = listOf("Original") + when (k) {
        Kind.VIDEO -> VIDEO_OUT + AUDIO_OUT
        Kind.AUDIO -> AUDIO_OUT
        Kind.IMAGE -> IMAGE_OUT
        Kind.OTHER -> emptyList()
    }

    /** Quality presets valid for a kind + target (video-out vs audio-out differ). */
    fun qualities(k: Kind, format: String): List<String> = when {
        k == Kind.IMAGE -> IMAGE_Q
        // This is checked before the video branch so a video source with an audio target gets kbps
        // presets.
        k == Kind.AUDIO || format in AUDIO_OUT -> AUDIO_Q
        k == Kind.VIDEO -> VIDEO_Q
        else -> listOf("Original")
    }

    fun height(q: String) = q.removeSuffix("p").toIntOrNull() ?: 0
    fun audioKbps(q: String) = q.substringBefore(' ').toIntOrNull() ?: 0
    fun imageQuality(q: String, compress: Boolean) = when (q) {
        "High" -> 90; "Medium" -> 75; "Low" -> 50
        else -> if (compress) 60 else 95
    }

    /** Output name: "<orig> (converted).<fmt>" or "(compressed)" — format from the target, else source ext. */
    fun outName(src: String, o: ConvOpt): String {
        val base = src.substringBeforeLast('.').ifBlank { "file" }
        val ext = if (o.format != ConvOpt.ORIGINAL && o.format.isNotBlank()) o.format else ext(src).ifBlank { "mp4" }
        // The compressed tag applies only when the format stays the source's own; Compress with a
        // new format still counts as converted.
        val tag = if (o.compress && (o.format == ConvOpt.ORIGINAL || o.format.equals(ext(src), true))) "compressed" else "converted"
        return "$base ($tag).$ext"
    }

    /** Target audio codec args for a given container so output always muxes. */
    private fun audioCodec(fmt: String, kbps: Int): List<String> = when (fmt) {
        "mp3" -> listOf("-c:a", "libmp3lame", "-b:a", "${kbps.takeIf { it > 0 } ?: 192}k")
        "m4a", "mp4", "mkv", "mov", "3gp" -> listOf("-c:a", "aac", "-b:a", "${kbps.takeIf { it > 0 } ?: 160}k")
        "wav" -> listOf("-c:a", "pcm_s16le")
        "flac" -> listOf("-c:a", "flac")
        "ogg" -> listOf("-c:a", "libvorbis", "-b:a", "${kbps.takeIf { it > 0 } ?: 160}k")
        "opus", "webm" -> listOf("-c:a", "libopus", "-b:a", "${kbps.takeIf { it > 0 } ?: 128}k")
        "amr" -> listOf("-c:a", "libopencore_amrnb", "-ar", "8000", "-ac", "1")
        "avi" -> listOf("-c:a", "libmp3lame", "-b:a", "${kbps.takeIf { it > 0 } ?: 192}k")
        else -> listOf("-c:a", "aac")
    }

    /** Fast path: stream-copy remux. Null when a re-encode is needed. */
    fun copyArgs(input: String, output: String, srcName: String, o: ConvOpt): List<String>? {
        val fmt = o.format
        // Compress can't be done by stream-copy (must re-encode) → let caller use encode path.
        if (o.compress || (o.quality != ConvOpt.ORIGINAL && o.quality.isNotBlank())) return null
        if (fmt in AUDIO_OUT && kindOf(srcName) == Kind.VIDEO) return null // audio extract needs re-encode
        // The trailing ? makes each map optional, so a source with no video or no audio still
        // remuxes instead of failing.
        val a = mutableListOf("-y", "-i", input, "-map", "0:v?", "-map", "0:a?", "-c", "copy")
        // faststart puts the mp4/mov index at the front, so playback can start before the whole
        // file is read.
        when (fmt) { "mp4", "mov" -> a += listOf("-movflags", "+faststart"); else -> {} }
        // The output must stay the last argument.
        a += output
        return a
    }

    /**
     * Re-encode path. hw=true → Android MediaCodec (h264_mediacodec); false → software mpeg4.
     * AVI output always uses mpeg4; WebM output always uses VP8. Size is controlled by an explicit target VIDEO BITRATE.
     *   • Compress  → half the bitrate of the resolution bracket (or of the source bitrate when kept).
     *   • Quality   → downscale only; when no downscale happens the bitrate is capped at the source's
     *                 real bitrate so a small source is never inflated.
     *   • Audio targets (or audio sources) drop the video stream.
     */
    fun encodeArgs(input: String, output: String, srcName: String, o: ConvOpt, hw: Boolean,
                   srcHeight: Int = 0, srcVideoBps: Long = 0L): List<String> {
        val k = kindOf(srcName)
        // An Original format re-encodes into the source's own extension.
        val fmt = o.format.takeIf { it != ConvOpt.ORIGINAL && it.isNotBlank() } ?: ext(srcName)
        val a = mutableListOf("-y", "-i", input)
        if (fmt in AUDIO_OUT || k == Kind.AUDIO) {
            // Original quality parses to 0, which lets audioCodec choose its per-codec default.
            // Compress without a kbps preset forces 96.
            val kb = audioKbps(o.quality).let { if (it == 0 && o.compress) 96 else it }
            a += listOf("-vn"); a += audioCodec(fmt, kb)
        } else {
            // Downscale only if the chosen cap is actually BELOW the source height. never upscale a small
            // source to the 240p/360p cap.
            val capH = height(o.quality)
            // Quality Original gives capH 0, so there is no scale. A 480-tall source with a 720p
            // cap is not scaled. An unknown height of 0 with a 720p cap is scaled to 720.
            val effH = if (srcHeight in 1 until capH) 0 else capH   // source smaller than the cap → no scale
            val pickH = if (effH > 0) effH else srcHeight            // resolution bracket for the default bitrate
            var bps = videoBitrate(pickH).toLong()
            // Without a downscale, cap the default to the source's real bitrate so the output never grows.
            if (effH == 0 && srcVideoBps > 0L) bps = minOf(bps, srcVideoBps)
            if (o.compress) bps = bps / 2            // half of that for "Compress"
            if (effH > 0) a += listOf("-vf", "scale=-2:$effH")
            a += if (fmt == "webm") listOf("-c:v", "libvpx", "-b:v", "$bps", "-pix_fmt", "yuv420p")
                 else if (hw && fmt != "avi") listOf("-c:v", "h264_mediacodec", "-b:v", "$bps", "-pix_fmt", "yuv420p")
                 else listOf("-c:v", "mpeg4", "-b:v", "$bps", "-pix_fmt", "yuv420p")
            a += audioCodec(fmt, if (o.compress) 96 else 0)
            if (fmt == "mp4" || fmt == "mov") a += listOf("-movflags", "+faststart")
        }
        a += output
        return a
    }

    /** Default video bitrate (bits/s) for a given height; unknown height → 4 Mbit/s. */
    fun videoBitrate(h: Int): Int = when {
        h >= 1080 -> 8_000_000; h >= 720 -> 4_000_000; h >= 480 -> 2_000_000
        // A zero or negative height, meaning unknown, falls back to the 720p-level 4 Mbit/s.
        h >= 360 -> 1_000_000;  h > 0 -> 500_000;      else -> 4_000_000
    }
}
