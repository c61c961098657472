package com.norletia.pro.media

import androidx.compose.runtime.MutableState
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.livetv.LiveHttp
import com.norletia.pro.livetv.LivePlayback
import com.norletia.pro.livetv.LiveTv

// Clears the frame/error flags, applies the next stream's HTTP headers and restarts playback on it.
internal class PlayerErrorRestartLive(
    private val httpFactory: DefaultHttpDataSource.Factory,
    private val nextLive: LiveTv.Stream,
    private val player: ExoPlayer,
    private val firstFrame: MutableState<Boolean>,
    private val statusError: MutableState<Boolean>,
    private val live: LivePlayback.Session,
) : () -> Unit { override fun invoke() { firstFrame.value = false; statusError.value = false; httpFactory.setUserAgent(LiveHttp.userAgent(nextLive, RequestHeaders.webViewUserAgent)).setDefaultRequestProperties(LiveHttp.headers(nextLive)); player.setMediaItem(buildMediaItem(live, nextLive.url, false)); player.prepare(); player.playWhenReady = true } }
