/*
 * Keeps MusicEngine, the music service, the widget and audio focus in step with ExoPlayer events.
 * Transitions and play/pause changes republish the state and refresh those surfaces. Focus is
 * keyed to the linked tab when MusicEngine.link is non-global, and to "music" for native playback.
 * Errors are written into the engine state, and playback moves to the next item when one exists.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.media.MediaPlaybackService
import com.norletia.pro.radio.Radio
import com.norletia.pro.radio.RadioPlayback

internal class EnsureListener(private val ctx: Context, private val player: ExoPlayer) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Comptabilise la lecture du morceau qui démarre.
        MusicEngine.app?.let { a -> mediaItem?.mediaId?.let { MusicStats.record(a, it) } }
        // Avance automatique : réinitialise le drapeau de skip utilisateur.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) MusicEngine.userSkipped = false
        MusicEngine.reapplyFx()
        MusicEngine.publish()
        MusicService.sync(ctx.applicationContext)
        MusicWidget.refresh(ctx.applicationContext)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Effects are reapplied only when playback starts, while a pause only republishes.
        if (isPlaying) MusicEngine.reapplyFx()
        MusicEngine.publish()
        MusicService.sync(ctx.applicationContext)
        // MediaPlaybackService is synced only while a link exists, and its exceptions are
        // swallowed so the widget refresh still runs.
        if (MusicEngine.link != null) runCatching { MediaPlaybackService.sync(ctx.applicationContext) }
        MusicWidget.refresh(ctx.applicationContext)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        MusicEngine.publish()
        // Fin du morceau : un lien web non global passe au suivant.
        if (playbackState == Player.STATE_ENDED) {
            // A global link is left alone here, and any failure from next() on a non-global link
            // is swallowed.
            MusicEngine.link?.let { if (!it.global) runCatching { it.next() } }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        val link = MusicEngine.link
        if (link != null) {
            val ctx2 = ctx
            // Lien web : le focus audio est suivi via l'onglet lié.
            if (!link.global) runCatching {
                val key = WebMusicPro.linkedTab()
                // An empty tab key leaves focus untouched.
                if (key.isNotEmpty()) {
                    if (playWhenReady) AudioFocusHub.linkedPlays(ctx2, key)
                    else if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                        // Only a user-requested pause releases the tab's focus, and pauses for
                        // other reasons keep it held.
                        AudioFocusHub.stopped("tab:$key", true)
                }
            }
        } else {
            // Lecture native : déclare ou libère le focus audio "music".
            runCatching {
                // The second argument is true only when the pause was user-requested.
                if (playWhenReady) AudioFocusHub.willPlay(ctx, "music")
                else AudioFocusHub.stopped("music", reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            }
        }
    }

    // Rattache les effets audio à la nouvelle session.
    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        MusicEngine.attachEffects(audioSessionId)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Don't let an unplayable file silently stall the player.
        MusicEngine._state.value = MusicEngine._state.value.copy(
            error = "Can't play this file (${error.errorCodeName})")
        // Flux radio en échec : marque la station comme morte.
        runCatching { player.currentMediaItem?.localConfiguration?.uri?.toString()
            ?.let { RadioPlayback.current[it]?.let { st ->
                Radio.markDead(ctx.applicationContext, st.id) } } }
        // A failed ExoPlayer stays idle until prepare is called again, so it is re-prepared after
        // the seek. With no next item, playback stops and the error remains shown.
        if (player.hasNextMediaItem()) { player.seekToNextMediaItem(); player.prepare(); player.play() }
    }
}
