/*
 * Enqueues a resolved YtAudio pick as an mp4 download with a YouTube referer and the video
 * stream's user agent.
 */
package com.norletia.pro.downloads

import android.content.Context

import com.norletia.pro.music.YtAudio

internal class StartRealEnqueue(private val ctx: Context) : (YtAudio.AvPick, String) -> Unit {
    override fun invoke(p: YtAudio.AvPick, base: String) {
        // With a separate audio stream, kind av passes its URL alongside the video.
        if (p.audio != null) {
            com.norletia.pro.downloads.NorletiaDownloads.enqueue(
                ctx = ctx, url = p.video.url, basename = base, ext = "mp4", mime = "video/mp4",
                kind = "av", referer = "https://www.youtube.com/",
                userAgent = p.video.userAgent, audioUrl = p.audio.url,
            )
        } else {
            // Without audio, only the video URL is queued, as kind direct.
            com.norletia.pro.downloads.NorletiaDownloads.enqueue(
                ctx = ctx, url = p.video.url, basename = base, ext = "mp4", mime = "video/mp4",
                kind = "direct", referer = "https://www.youtube.com/",
                userAgent = p.video.userAgent,
            )
        }
    }
}
