package com.norletia.pro.downloads

import com.norletia.pro.media.MediaProbe

import java.net.URL

/**
 * Probe an option with the request's referer (or the page URL when there is
 * none), then, if that yields nothing, retry with a same-origin referer.
 */
suspend fun probeWithFallback(opt: DownloadPrompt.Option, req: DownloadPrompt.Request): MediaProbe.Result? =
    MediaProbe.probe(opt.url, req.referer ?: req.pageUrl, req.userAgent) ?: run {
        // A malformed option URL leaves the fallback referer null instead of throwing.
        val same = runCatching {
            // Keeps only scheme and host, so any port and path are dropped.
            val u = URL(opt.url)
            "${u.protocol}://${u.host}/"
        }.getOrNull()
        MediaProbe.probe(opt.url, same, req.userAgent)
    }
