package com.norletia.pro.media

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import com.norletia.pro.livetv.LivePlayback

/**
 * Sets the music stream volume from a vertical swipe. The target is computed from the volume
 * snapshotted into [savedVolume] on the first move; a non-zero volume unmutes the player
 * if [wasMuted] is set.
 */
internal fun applyVolumeSwipe(
    am: AudioManager,
    player: ExoPlayer,
    savedVolume: MutableIntState,
    wasMuted: MutableState<Boolean>,
    lastOverlay: MutableState<String>,
    totalDrag: Float,
    dim: Float,
) {
    // At least 1, so the percentage below never divides by zero.
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // A negative value means no snapshot yet, so every move in one swipe is measured from the
    // volume at its start, not added up.
    if (savedVolume.intValue < 0) savedVolume.intValue = am.getStreamVolume(AudioManager.STREAM_MUSIC)
    val newVol = PlayerMath.volumeTarget(savedVolume.intValue, max, totalDrag, dim)
    if (newVol != am.getStreamVolume(AudioManager.STREAM_MUSIC)) {
        // A refused volume change is ignored so the swipe keeps working.
        try { am.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0) } catch (_: Throwable) {}
    }
    if (newVol > 0 && wasMuted.value) {
        wasMuted.value = false
        player.volume = 1f
    }
    // Integer division, e.g. volume 7 of 15 shows 46%.
    lastOverlay.value = "🔊 Volume ${(newVol * 100 / max)}%"
}

fun getLevel(state: MutableState<Float>): Float = state.value
fun setLevel(state: MutableState<Float>, value: Float) { state.value = value }

private fun getSwipeStartPosition(state: MutableLongState): Long = state.longValue

/**
 * Seeks from a horizontal swipe: the target is computed from the position at swipe start,
 * using the player's duration or [fallbackDuration] when the player reports none.
 */
fun seekBySwipe(
    player: ExoPlayer,
    swipeStartMs: MutableLongState,
    fallbackDuration: MutableLongState,
    seekTargetMs: MutableLongState,
    label: MutableState<String>,
    dragFraction: Float,
) {
    if (swipeStartMs.longValue < 0) swipeStartMs.longValue = player.currentPosition
    // An unknown duration is reported as a negative value, hence the fallback.
    val dur = player.duration.takeIf { it > 0 } ?: fallbackDuration.longValue
    val target = PlayerMath.seekTarget(swipeStartMs.longValue, dragFraction, dur)
    val deltaMs = target - swipeStartMs.longValue
    // Only stored here; the seek itself happens elsewhere.
    seekTargetMs.longValue = target
    label.value = buildString {
        append(if (deltaMs >= 0) "»" else "«")
        append(" ")
        append(if (deltaMs >= 0) "+" else "−")
        // For example, start 60000 ms and target 90000 ms gives "» +30s".
        append(kotlin.math.abs(deltaMs) / 1000)
        append("s  ")
        append(formatTime(target))
    }
}

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Switch the stream to another quality [url] (optionally merged with alternate audio [altAudioUrl]),
 * resuming at the same position and play/pause state.
 */
fun switchTo(
    player: ExoPlayer,
    context: android.content.Context,
    session: LivePlayback.Session,
    userAgent: String,
    cookie: String,
    currentUrl: MutableState<String>,
    errorBanner: MutableState<String>,
    url: String,
    altAudioUrl: String?,
) {
    // Read before the source is replaced, since setting a new source resets position and play
    // state.
    val pos = player.currentPosition
    val wasPlaying = player.playWhenReady
    try {
        val mediaSourceFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(
            DefaultDataSource.Factory(context, buildHttpFactory(session, userAgent, cookie, url)),
        )
        val source: MediaSource = if (!altAudioUrl.isNullOrBlank()) {
            // Plays the video and the alternate audio track together as one source.
            MergingMediaSource(
                mediaSourceFactory.createMediaSource(buildMediaItem(session, url, false)),
                mediaSourceFactory.createMediaSource(buildMediaItem(session, altAudioUrl, false)),
            )
        } else {
            mediaSourceFactory.createMediaSource(buildMediaItem(session, url, false))
        }
        player.setMediaSource(source, pos)
        player.prepare()
        player.playWhenReady = wasPlaying
        // Updated only after the switch succeeds, so a failure keeps the previous URL.
        currentUrl.value = url
    } catch (_: Throwable) {
        // Report the failure instead of breaking the player.
        errorBanner.value = "Can't switch quality"
    }
}

private fun formatTime(ms: Long): String = PlayerMath.formatTime(ms)
