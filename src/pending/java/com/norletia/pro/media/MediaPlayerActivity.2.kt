package com.norletia.pro.media

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.livetv.LiveCheck
import com.norletia.pro.livetv.LiveHttp
import com.norletia.pro.livetv.LivePlayback
import com.norletia.pro.ui.Notices

/**
 * Any failure from CookieManager yields null, and so does a blank cookie string, so callers never
 * send an empty Cookie header.
 */
private fun cookieHeaderFor(url: String): String? = runCatching {
    CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
}.getOrNull()

/**
 * Builds the [MediaItem] for [url]. Live sessions take the MIME type from [LiveHttp];
 * other URLs get it guessed from manifest-looking tokens or the file extension,
 * unless [isDash] is set, in which case no MIME type is pinned.
 */
internal fun buildMediaItem(session: LivePlayback.Session?, url: String, isHls: Boolean, isDash: Boolean = false): MediaItem {
    val trimmed = url.trim()
    val parsed = Uri.parse(trimmed)
    val low = url.lowercase()
    val builder = MediaItem.Builder().setUri(parsed)
    // Direct URLs often hide the format in a query string or path ("format=m3u8",
    // "/playlist.m3u", "/hls/", "index.m3u8?…"), so any manifest-looking token counts
    // as HLS (or DASH for .mpd / /dash/), and only otherwise is the MIME type guessed
    // from the file extension.
    val extraMime = if (session != null && !isDash && !isHls) LiveHttp.mime(url, LiveCheck.kindOf(url)) else null
    if (extraMime != null) {
        builder.setMimeType(extraMime)
    } else if (!isDash) {
        val looksDash = !isHls && (low.contains(".mpd") || low.contains("/dash/"))
        val looksHls = !isHls && (
            low.contains(".m3u8") || low.contains("/hls/") ||
            low.contains("format=m3u8") || low.contains("playlist.m3u") ||
            low.contains("m3u8") || low.contains("mpegurl")
        )
        // HLS is tested before DASH, so a URL carrying both kinds of token is treated as HLS.
        if (looksHls) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        } else if (looksDash) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD)
        } else if (low.endsWith(".mp4") || low.contains("video/mp4")) {
            builder.setMimeType(MimeTypes.VIDEO_MP4)
        } else if (low.endsWith(".webm")) {
            builder.setMimeType(MimeTypes.VIDEO_WEBM)
        } else if (low.endsWith(".mp3")) {
            builder.setMimeType(MimeTypes.AUDIO_MPEG)
        }
    }
    return builder.build()
}

@OptIn(UnstableApi::class)
internal fun buildHttpFactory(session: LivePlayback.Session?, pageUrl: String?, ua: String, src0: String): DefaultHttpDataSource.Factory {
    if (session != null) {
        val base = LiveHttp.headers(session.current)
        return DefaultHttpDataSource.Factory()
            .setUserAgent(LiveHttp.userAgent(session.current, RequestHeaders.webViewUserAgent))
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
            .setDefaultRequestProperties(base)
    }
    // Non-live playback: mirror a browser <video> request with referer, origin,
    // accept and cookie headers.
    val refererUrl = pageUrl?.takeIf { it.isNotBlank() } ?: src0
    val props = linkedMapOf(
        "Accept" to "*/*",
        "Accept-Language" to "en-US,en;q=0.9",
        "Connection" to "keep-alive",
        "Sec-Fetch-Dest" to "video",
        "Sec-Fetch-Mode" to "no-cors",
        "Sec-Fetch-Site" to "cross-site",
    )
    props["Referer"] = refererUrl
    // A referer that cannot be parsed just leaves out the Origin header instead of failing the
    // factory.
    runCatching {
        val u = Uri.parse(refererUrl)
        if (!u.scheme.isNullOrBlank() && !u.host.isNullOrBlank()) props["Origin"] = "${u.scheme}://${u.host}"
    }
    cookieHeaderFor(src0)?.let { props["Cookie"] = it }
    // Cookies for the media URL take priority. The page's cookies are used only when the media URL
    // has none.
    cookieHeaderFor(refererUrl)?.let { if (!props.containsKey("Cookie")) props["Cookie"] = it }
    return DefaultHttpDataSource.Factory()
        .setUserAgent(ua)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20_000).setReadTimeoutMs(30_000)
        .setDefaultRequestProperties(props)
}

private fun onPlayerDownloadTap(context: Context, showQualityMenu: MutableState<Boolean>, action: PlayerDownload.Action) {
    // The tap time is recorded for both prompt and toast actions, before either one runs.
    PlayerDownload.lastTapAt = SystemClock.uptimeMillis()
    when (action) {
        is PlayerDownload.Action.Prompt -> {
            showQualityMenu.value = true
            DownloadPrompt.show(action.request)
        }
        is PlayerDownload.Action.Toast ->
            Notices.toast(context, action.message)
    }
}

// Clamps the level, applies it to the activity window and shows it as an on-screen hint.
internal fun applyBrightness(context: Context, brightness: MutableFloatState, osdText: MutableState<String>, level: Float) {
    // The 0.05 floor keeps the screen from going fully dark. For example, 0.0 becomes 0.05 and
    // shows "Brightness 5%", while 1.3 becomes 1.0.
    val clamped = level.coerceIn(0.05f, 1.0f)
    brightness.floatValue = clamped
    (context as? MediaPlayerActivity)?.setPlayerBrightness(clamped)
    (context as? ComponentActivity)?.window?.let { window ->
        val attributes = window.attributes
        attributes.screenBrightness = clamped
        // Changing the returned attributes has no effect until they are assigned back to the
        // window.
        window.attributes = attributes
    }
    osdText.value = "Brightness ${(clamped * 100).toInt()}%"
}
