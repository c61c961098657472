package com.norletia.pro.media

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.norletia.pro.downloads.NorletiaDownloads
import java.util.Locale

/**
 * Audio/media download + share + copy helpers.
 */
object MediaActions {

    enum class AudioPlan { DIRECT_AUDIO, EXTRACT_FROM_VIDEO, UNAVAILABLE }

    private val AUDIO_EXT = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "weba")
    private val REMUX_EXT = setOf("mp4", "m4v", "mov", "webm")

    fun audioPlan(url: String, format: String, mime: String, drm: Boolean): AudioPlan {
        val low = url.lowercase(Locale.US)
        if (drm) return AudioPlan.UNAVAILABLE
        if (!(low.startsWith("http://") || low.startsWith("https://"))) return AudioPlan.UNAVAILABLE
        // Streaming manifests and DRM URLs can't be fetched as a single audio file.
        if (low.contains(".m3u8") || low.contains(".mpd") ||
            low.contains("widevine") || low.contains("playready")) return AudioPlan.UNAVAILABLE
        val ext = format.lowercase(Locale.US).ifBlank {
            low.substringBefore('?').substringAfterLast('.', "")
        }
        val mimeLow = mime.lowercase(Locale.US)
        return when {
            mimeLow.startsWith("audio/") || ext in AUDIO_EXT -> AudioPlan.DIRECT_AUDIO
            mimeLow == "video/mp4" || mimeLow == "video/webm" || mimeLow == "video/quicktime" ||
                ext in REMUX_EXT -> AudioPlan.EXTRACT_FROM_VIDEO
            else -> AudioPlan.UNAVAILABLE
        }
    }

    /** Queue an audio download. */
    fun downloadAudio(ctx: Context, url: String, title: String,
                      format: String, mime: String, drm: Boolean, referer: String?): String {
        return when (audioPlan(url, format, mime, drm)) {
            AudioPlan.DIRECT_AUDIO -> {
                val ext = format.lowercase(Locale.US).takeIf { it in AUDIO_EXT }
                    ?: url.substringBefore('?').substringAfterLast('.', "m4a")
                    .lowercase(Locale.US).takeIf { it in AUDIO_EXT } ?: "m4a"
                NorletiaDownloads.enqueue(ctx, url, title, ext,
                    mime.ifBlank { "audio/$ext" }, "direct", referer, null)
                "Audio download started"
            }
            AudioPlan.EXTRACT_FROM_VIDEO -> {
                val ext = format.lowercase(Locale.US).ifBlank {
                    url.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.US)
                }.let { if (it in REMUX_EXT) it else "mp4" }
                NorletiaDownloads.enqueue(ctx, url, "$title (audio)", ext,
                    mime.ifBlank { if (ext == "mov") "video/quicktime" else "video/$ext" },
                    "extract-audio", referer, null)
                "Downloading — the audio track will be saved on its own when finished"
            }
            AudioPlan.UNAVAILABLE -> "Download unavailable for this media."
        }
    }

    fun copy(ctx: Context, url: String) {
        runCatching {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Media URL", url))
        }
    }

    fun share(ctx: Context, url: String, title: String) {
        runCatching {
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, url)
            }
            ctx.startActivity(
                Intent.createChooser(i, "Share media link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun mimeFor(url: String, format: String, mimeHint: String): String =
        if (mimeHint.isNotBlank()) mimeHint
        else when (format.lowercase(Locale.US).ifBlank {
            url.lowercase(Locale.US).substringBefore('?').substringAfterLast('.', "")
        }) {
            "hls", "m3u8" -> "application/x-mpegURL"
            "mpd" -> "application/dash+xml"
            "mp3" -> "audio/mpeg"
            "m4a", "aac" -> "audio/mp4"
            "webm" -> "video/webm"
            else -> "video/mp4"
        }

    /** File name (without extension) offered for a detected stream. */
    fun suggestedName(d: DetectedMedia): String =
        d.displayTitle.substringBeforeLast('.').trim().ifBlank { "downloadfile" }

    /**
     * Downloads a detected stream through the in-app engine: HLS and DASH manifests are
     * converted to MP4, anything else is fetched as is. [mobileData] is the "download on mobile
     * data" setting; [register] gets the new download's id.
     */
    fun download(ctx: Context, d: DetectedMedia, mobileData: Boolean, toast: (String) -> Unit, register: (String) -> Unit) {
        if (d.protectedDrm) { toast("Download unavailable for this media."); return }
        val fmt = d.format.lowercase(Locale.US)
        val kind = when {
            fmt == "mpd" || d.url.lowercase(Locale.US).contains(".mpd") -> "dash"
            d.isManifest() -> "hls"
            else -> "direct"
        }
        val ext = if (kind != "direct") "mp4"
            else com.norletia.pro.downloads.DlNames.extFromUrl(d.url, "").ifBlank {
                com.norletia.pro.downloads.DlNames.extForMime(d.mimeHint) ?: "mp4" }
        val mime = if (kind != "direct") "video/mp4" else mimeFor(d.url, d.format, d.mimeHint)
        NorletiaDownloads.setWifiOnly(!mobileData)
        register(NorletiaDownloads.enqueue(ctx, d.url, suggestedName(d), ext, mime, kind, null, null))
        toast("Download started")
    }
}
