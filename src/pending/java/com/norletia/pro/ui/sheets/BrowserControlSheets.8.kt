package com.norletia.pro.ui.sheets

import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.media.Dash
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MainVideoParser
import com.norletia.pro.media.VideoSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Seconds as "h:mm:ss", or "m:ss" when under an hour. */
private fun formatDuration(sec: Double): String {
    // Fractional seconds are truncated, so 3725.9 gives "1:02:05" and 59.9 gives "0:59".
    val total = sec.toLong()
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Build the real, selectable option list the download sheet shows. Expands HLS/DASH manifests into their
 * concrete renditions (so the user picks an actual stream, not an abstract "master" entry), deduplicates
 * by URL, and — only when the parsers find nothing — falls back to the honest [DownloadPrompt] labels mapped
 * back to real, URL-bearing sources.
 */
internal fun resolveOptions(info: MainVideoInfo): List<DlOption> {
    val out = mutableListOf<DlOption>()
    val seen = HashSet<String>()
    for (vs in info.downloadable) {
        // The same set also guards the HLS variants below, so a variant URL already listed as its
        // own source is not offered twice.
        if (!seen.add(vs.url)) continue
        // Any exception here, whether network, parse or cast, drops only this source. The
        // remaining sources are still tried.
        runCatching {
            when {
                // av: video+audio pair -> the download merges them on-device.
                vs.kind == "av" -> {
                    val res = if (vs.heightPx > 0) "${vs.heightPx}p · " else ""
                    val fmt = vs.format.uppercase()
                    out += DlOption(vs, "${res}Video + audio → $fmt (merged on phone)",
                        if (vs.sizeBytes > 0) NorletiaDownloads.formatBytes(vs.sizeBytes) else "")
                }
                // dash: open the manifest and plan it; the video height (if any) goes into the label.
                vs.kind == "dash" -> {
                    val mpd = httpText(vs.url, info.pageUrl) ?: return@runCatching
                    val plan = Dash.plan(vs.url, mpd)
                    if (plan.error != null) return@runCatching
                    val height = plan.video?.height ?: 0
                    val res = if (height > 0) "${height}p · " else ""
                    out += DlOption(vs, "${res}DASH → MP4 (merged on phone)", "Size unknown until downloaded")
                }
                // hls: fetch the playlist; expand a master into its renditions, a media playlist as-is,
                // skipping DRM (SAMPLE-AES) and sort high -> low.
                vs.kind == "hls" -> {
                    val text = httpText(vs.url, info.pageUrl) ?: return@runCatching
                    // Both markers only need to appear somewhere in the text, not on the same
                    // line. Either way the whole playlist is skipped.
                    if ("#EXT-X-KEY" in text && "METHOD=SAMPLE-AES" in text) return@runCatching
                    val variants = MainVideoParser.parseHlsVariants(vs.url, text)
                    if (variants.isEmpty()) {
                        // A media playlist without ENDLIST, such as a live stream, yields no
                        // option at all.
                        if ("#EXT-X-ENDLIST" in text) {
                            val res = if (vs.heightPx > 0) " · ${vs.heightPx}p" else ""
                            out += DlOption(vs, "HLS stream$res", "Size unknown until downloaded")
                        }
                    } else variants.sortedByDescending { it.heightPx }.forEach { v ->
                        if (!seen.add(v.url)) return@forEach
                        // Surface the matching audio rendition (alternate-audio streams) so the
                        // download gets video+audio together.
                        val aud = MainVideoParser.hlsAudioRendition(vs.url, text, v.url)
                        // An empty audioUrl means no matching audio rendition was found.
                        out += DlOption(v.copy(format = "hls", audioUrl = aud.orEmpty()),
                            "${if (v.heightPx > 0) "${v.heightPx}p" else v.label.ifBlank { "Variant" }} · HLS → MP4", "")
                    }
                }
                // progressive file: size from content-length when the source didn't report one.
                else -> {
                    // httpSize returns -1 when the size is unknown, which the check below turns
                    // into a blank size column.
                    val bytes = if (vs.sizeBytes > 0) vs.sizeBytes else httpSize(vs.url, info.pageUrl)
                    val q = when {
                        vs.heightPx > 0 -> "${vs.heightPx}p · "
                        vs.label.isNotBlank() -> "${vs.label} · "
                        else -> ""
                    }
                    out += DlOption(vs, "$q${vs.format.uppercase()}",
                        if (bytes > 0) NorletiaDownloads.formatBytes(bytes) else "")
                }
            }
        }
    }
    // Last resort only: nothing parsed a real source, so map the honest prompt labels back to their
    // URL-bearing sources rather than inventing entries.
    if (out.isEmpty() && info.downloadable.isNotEmpty()) {
        // Prompt options whose URL matches no downloadable source are dropped.
        return DownloadPrompt.optionsFrom(info.downloadable).mapNotNull { opt ->
            info.downloadable.firstOrNull { it.url == opt.url }?.let { DlOption(it, opt.label, "") }
        }
    }
    return out
}

/** Small fetch of a media playlist (HLS/DASH), capped in length. Null on a non-2xx response. */
@Throws(IOException::class)
private fun httpText(url: String, referer: String): String? {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
        c.connectTimeout = 8000
        c.readTimeout = 8000
        RequestHeaders.apply(c, RequestHeaders.build(url, referer, null, isMedia = false))
        if (c.responseCode !in 200..299) return null
        // The parsers see at most the first 400,000 characters.
        return c.inputStream.bufferedReader().use { it.readText().take(400_000) }
    } finally { c.disconnect() }
}

/** Content-Length via HEAD for the size column; -1 when unknown. */
@Throws(IOException::class)
private fun httpSize(url: String, referer: String): Long {
    // Opening the connection and the cast sit outside the try, so a malformed or non-HTTP URL
    // throws to the caller instead of returning -1.
    val c = URL(url).openConnection() as HttpURLConnection
    var size = -1L
    try {
        c.requestMethod = "HEAD"; c.connectTimeout = 6000; c.readTimeout = 6000
        RequestHeaders.apply(c, RequestHeaders.build(url, referer, null))
        if (c.responseCode in 200..299) {
            // A missing or non-numeric header leaves the size at -1.
            c.getHeaderField("Content-Length")?.toLongOrNull()?.let { size = it }
        }
    } catch (_: Throwable) {
    }
    // This runs after every outcome, because the catch swallows all Throwables.
    c.disconnect()
    return size
}
