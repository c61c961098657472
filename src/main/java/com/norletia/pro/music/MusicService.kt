/*
 * Keeps a MediaSession, a media-style notification and foreground status in step with MusicEngine
 * while it plays a local queue. sync is the entry point from the rest of the app. With no local
 * track it cancels the notification and stops the service. It starts the service in the foreground
 * only for a first start while playing, and otherwise sends a new start command to the running
 * service. Each start command, whether from sync, notification buttons or widget buttons, applies
 * an optional transport action and then render, which rebuilds the notification, metadata and
 * playback state. The companion flags alive and fgPending are shared between sync and the service
 * instance.
 */
package com.norletia.pro.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.norletia.pro.R

/** Foreground media-session service for local MusicEngine playback (notification + lock screen). */
class MusicService : Service() {

    companion object {
        private const val CHANNEL = "norletia_music"
        private const val NOTIF_ID = 4711
        const val ACTION_PLAY = "com.norletia.pro.music.PLAY"
        const val ACTION_PAUSE = "com.norletia.pro.music.PAUSE"
        const val ACTION_NEXT = "com.norletia.pro.music.NEXT"
        const val ACTION_PREV = "com.norletia.pro.music.PREV"
        const val ACTION_STOP = "com.norletia.pro.music.STOP"
        /**
         * True from onCreate to onDestroy of the service instance.
         */
        @Volatile private var alive = false
        /**
         * Set when startForegroundService is called. It is cleared after render's startForeground
         * attempt, on a failed start, or in onDestroy. While set, sync neither starts a second
         * foreground service nor stops one that still has to call startForeground.
         */
        @Volatile private var fgPending = false

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL) == null)
                // Created only when missing; IMPORTANCE_LOW keeps the channel silent.
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Music", NotificationManager.IMPORTANCE_LOW))
        }

        /** Shows, refreshes or removes the notification to match MusicEngine's local queue. */
        fun sync(ctx: Context) {
            val s = MusicEngine.state.value
            // Local means no MusicEngine.link and a valid index; with 3 queued tracks, index 3 is
            // not local.
            val local = MusicEngine.link == null && s.index in s.queue.indices
            if (!local) {
                try { NotificationManagerCompat.from(ctx).cancel(NOTIF_ID) } catch (_: Throwable) {}
                if (!fgPending && alive) try { ctx.stopService(Intent(ctx, MusicService::class.java)) } catch (_: Throwable) {}
                return
            }
            val svc = Intent(ctx, MusicService::class.java)
            try {
                // When paused and no service exists, nothing starts, so the notification first
                // appears once playback begins.
                if (s.playing && !alive && !fgPending) {
                    fgPending = true
                    ContextCompat.startForegroundService(ctx, svc)
                } else if (alive) ctx.startService(svc)
            } catch (_: Throwable) { fgPending = false }
        }
    }

    private var session: MediaSessionCompat? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        alive = true
        ensureChannel(this)
        // Lock-screen and media-button commands reach MusicEngine through these callbacks.
        session = MediaSessionCompat(this, "NorletiaMusic").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { MusicEngine.play(this@MusicService) }
                override fun onPause() { MusicEngine.pause() }
                override fun onSkipToNext() { MusicEngine.next() }
                override fun onSkipToPrevious() { MusicEngine.prev() }
                override fun onSeekTo(pos: Long) { MusicEngine.seekTo(pos) }
                override fun onStop() { MusicEngine.stop(this@MusicService) }
            })
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> MusicEngine.play(this)
            ACTION_PAUSE -> MusicEngine.pause()
            ACTION_NEXT -> MusicEngine.next()
            ACTION_PREV -> MusicEngine.prev()
            // STOP returns without render.
            ACTION_STOP -> { MusicEngine.stop(this); return START_NOT_STICKY }
        }
        // A null or unknown action, such as the plain start from sync, only re-renders.
        render()
        return START_NOT_STICKY
    }

    private fun render() {
        val s = MusicEngine.state.value
        val t = s.queue.getOrNull(s.index)
        // With no current track, a minimal notification is still posted, because the foreground
        // call comes before stopSelf.
        val n = if (t == null) NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_norletia).setContentTitle("Music").setSilent(true).build()
        else build(t, s.playing)
        try {
            // The media-playback type is passed on API 29 and up, 0 below.
            ServiceCompat.startForeground(this, NOTIF_ID, n,
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)
        } catch (_: Throwable) {}
        // Cleared whether or not startForeground threw.
        fgPending = false
        if (t == null) { stopSelf(); return }
        session?.setMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, t.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, t.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, t.album)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, t.durationMs)
            .build())
        // The position comes from MusicEngine.position(), and the rate is the state's speed.
        session?.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_STOP)
            .setState(if (s.playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                MusicEngine.position(), s.speed)
            .build())
        // A paused track drops out of the foreground; the notification stays, swipe-dismissable.
        if (!s.playing) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
    }

    /**
     * Request codes 10 to 13 give each control its own PendingIntent; each one delivers its action
     * to onStartCommand.
     */
    private fun action(action: String, req: Int): PendingIntent =
        PendingIntent.getService(this, req, Intent(this, MusicService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun build(t: Track, playing: Boolean): Notification {
        // SINGLE_TOP reuses MusicActivity when it is already on top.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MusicActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_norletia)
            .setContentTitle(t.title)
            .setContentText(t.artist)
            .setContentIntent(open)
            .setDeleteIntent(action(ACTION_STOP, 13))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(playing)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .addAction(android.R.drawable.ic_media_previous, "Previous", action(ACTION_PREV, 10))
            .addAction(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playing) "Pause" else "Play", action(if (playing) ACTION_PAUSE else ACTION_PLAY, 11))
            .addAction(android.R.drawable.ic_media_next, "Next", action(ACTION_NEXT, 12))
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session?.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .build()
    }

    override fun onDestroy() {
        alive = false
        // Reset so a sync after destruction can begin a fresh foreground start.
        fgPending = false
        session?.release(); session = null
        super.onDestroy()
    }
}
