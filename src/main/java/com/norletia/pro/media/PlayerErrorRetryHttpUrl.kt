package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.livetv.LivePlayback

// Retries the HTTP variant of the URL from the saved position.
internal class PlayerErrorRetryHttpUrl(
    private val player: ExoPlayer,
    private val httpUrl: String,
    private val retryPos: Long,
    private val live: LivePlayback.Session?,
) : () -> Unit { override fun invoke() { player.setMediaItem(buildMediaItem(live, httpUrl, true, true), retryPos); player.prepare(); player.playWhenReady = true } }
