package com.norletia.pro.media

import android.content.Context
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlNames
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-tap download: pick the best usable source and hand it to the
 * [NorletiaDownloads] manager, returning a short status message for the user.
 */
object QuickDownload {

    /** Best source for the one-tap pick: highest resolution, then kind rank, then largest size. */
    fun best(sources: List<VideoSource>): VideoSource? =
        sources.maxWithOrNull(compareBy<VideoSource> { it.heightPx }
            .thenBy { kindRank(it.kind) }
            .thenBy { it.sizeBytes })

    /** At equal height a plain progressive file beats a muxed AV pair, which beats HLS, which beats DASH. */
    private fun kindRank(kind: String) = when (kind) {
        "direct" -> 4; "av" -> 3; "hls" -> 2; "dash" -> 1; else -> 0
    }

    /**
     * Output extension for a download kind. HLS, DASH and AV downloads become
     * **MP4**; other kinds keep [format] when it looks like a real short
     * extension, else the extension taken from [url].
     */
    fun extFor(kind: String, format: String, url: String): String =
        if (kind == "av" || kind == "hls" || kind == "dash") "mp4"
        else format.lowercase()
            .takeIf { it.length in 2..4 && it.all { c -> c.isLetterOrDigit() } && it !in
                listOf("bin", "unknown", "m3u8", "mpd") }
            ?: DlNames.extFromUrl(url, "mp4")

    /**
     * Validate [url], derive kind/ext/mime, and enqueue a download.
     * Returns a short status message. Runs the probe off the main thread.
     *
     * @param heightPx resolution appended to the file name; 0 = unknown.
     * @param userAgent optional user agent used for the probe and the download.
     */
    suspend fun start(
        ctx: Context,
        url: String,
        title: String,
        referer: String?,
        kindHint: String? = null,
        audioUrl: String = "",
        heightPx: Int = 0,
        userAgent: String? = null,
    ): String {
        try {
            // Only http(s) URLs can be enqueued; any other scheme is rejected before a probe or
            // download is attempted.
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return "This video streams from a protected/blob source — download isn't available."

            // A hint outside these four kinds is ignored, and the kind is classified from the URL
            // instead, which may yield null.
            val hinted = (kindHint?.takeIf { it in setOf("hls", "dash", "av", "direct") })
                ?: MainVideoParser.classify(url)

            // Only probe a plain progressive URL; HLS/DASH/AV are already known.
            val res = if (hinted == null || hinted == "direct")
                withContext(Dispatchers.IO) { MediaProbe.probe(url, referer, userAgent) } else null

            if (res?.kind == MediaProbe.Kind.HTML)
                return "This link is a web page, not a video file — play the video first, then tap Download."

            // A probed video/audio file keeps the extension the probe reported.
            var probedExt = ""
            // A probe result overrides the hint, so a URL hinted "direct" that probes as HLS or
            // DASH is downloaded as that kind.
            val dlKind = when (res?.kind) {
                MediaProbe.Kind.HLS -> "hls"
                MediaProbe.Kind.DASH -> "dash"
                MediaProbe.Kind.VIDEO, MediaProbe.Kind.AUDIO -> {
                    probedExt = res?.ext.orEmpty()
                    "direct"
                }
                else -> hinted ?: "direct"
            }
            // A blank probed extension falls back to extFor; an empty format never passes its
            // check, so e.g. "direct" takes the URL's extension and "hls" always gets "mp4".
            val ext = probedExt.ifBlank { extFor(dlKind, "", url) }
            // An extension with no known MIME type is sent as video/mp4.
            val mime = DlNames.mimeFor(ext) ?: "video/mp4"
            // A blank title with heightPx 720 gives "norletia_video 720p".
            val base = title.ifBlank { "norletia_video" } + if (heightPx > 0) " ${heightPx}p" else ""

            withContext(Dispatchers.Main) {
                // An "av" source without an audio URL is fetched as a plain file;
                // the URL itself stands in for a missing referer.
                NorletiaDownloads.enqueue(
                    ctx,
                    url = url,
                    basename = base,
                    ext = ext,
                    mime = mime,
                    kind = if (dlKind == "av" && audioUrl.isBlank()) "direct" else dlKind,
                    referer = referer ?: url,
                    userAgent = userAgent,
                    audioUrl = audioUrl,
                )
            }
            val tag = heightPx.takeIf { it > 0 }?.let { " ${it}p" } ?: ""
            // Uses dlKind as decided above, not the kind passed to enqueue.
            val toMp4 = dlKind == "av" || dlKind == "hls" || dlKind == "dash"
            return "Downloading$tag${if (toMp4) " → MP4" else ""} — see Downloads"
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val message = e.message
            // Exceptions without a message report their class name instead.
            return "Download failed: " + (message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Download the video found by [MainVideoParser], using the best of its
     * downloadable sources.
     */
    suspend fun fromMainVideo(ctx: Context, info: MainVideoInfo, title: String): String {
        // A blocked video reports why it can't be downloaded.
        info.downloadBlockedReason?.let { return it }
        // best returns null for an empty list; streamOnly only chooses which message explains
        // that.
        val v = best(info.downloadable) ?: return if (info.streamOnly)
            "This video streams through the page's own player (MSE/blob) and no " +
            "downloadable stream URL was seen yet — let it play a few seconds and try again."
        else "No downloadable stream was found for this video yet."
        // The page URL becomes the referer; no user agent is passed.
        return start(ctx, v.url, title, info.pageUrl, v.kind, v.audioUrl, v.heightPx)
    }
}
