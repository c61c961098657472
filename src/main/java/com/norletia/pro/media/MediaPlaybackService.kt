/*
 * Runs a foreground service that mirrors BackgroundMedia.current into a MediaSession and a
 * transport-control notification. The companion's sync decides whether to start the service in the
 * foreground, ask a live one to re-render, or cancel the notification and stop it. onStartCommand
 * handles notification button intents, then render re-asserts the foreground, holds wake/Wi-Fi
 * locks and updates session metadata and state. When paused, render either waits on graceStop or
 * detaches the notification and stops the service. The alive and fgPending flags link sync to the
 * service lifecycle, and art/artKey link proMeta to its background art loader.
 */
package com.norletia.pro.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.norletia.pro.MainActivity
import com.norletia.pro.R
import com.norletia.pro.browser.IncognitoVault
import com.norletia.pro.intro.Intro
import com.norletia.pro.music.ArtLoader
import com.norletia.pro.music.MusicEngine
import com.norletia.pro.music.WebMusicPro

class MediaPlaybackService : Service() {

    companion object {
        private const val CHANNEL = "norletia_media"
        /**
         * One id serves the foreground notification, the detached paused notification and every
         * cancel, so each path replaces the same entry.
         */
        private const val NOTIF_ID = 4242
        const val ACTION_PLAY = "com.norletia.pro.media.PLAY"

        const val ACTION_PAUSE = "com.norletia.pro.media.PAUSE"
        const val ACTION_NEXT = "com.norletia.pro.media.NEXT"
        const val ACTION_PREV = "com.norletia.pro.media.PREV"
        const val ACTION_STOP = "com.norletia.pro.media.STOP"
        @Volatile private var alive = false   // Service object is live
        /**
         * Set just before startForegroundService and cleared in render, in onDestroy, or when a
         * start throws; while it is set, sync neither issues another start nor stops the service,
         * so the pending start reaches startForeground as Android requires.
         */
        @Volatile private var fgPending = false  // a fg start already issued (no re-issue)
        /**
         * Creates the channel only if it is missing, so calling this on every sync and onCreate
         * costs a lookup; IMPORTANCE_LOW keeps it silent.
         */
        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            if (nm.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(
                    CHANNEL, "Media playback", NotificationManager.IMPORTANCE_LOW)
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
        }

        /**
         * True only when the source is the WebMusicPro master and its audio is playing; any throw
         * counts as not playing.
         */
        fun musicProPlays(source: String): Boolean = try {
            WebMusicPro.isMaster(source) &&
                WebMusicPro.audioPlaying()
        } catch (_: Throwable) { false }

        /**
         * Example: nothing current and the service alive with no pending start gives cancel plus
         * stopService; playing with no live service gives a foreground start; paused with a live
         * service gives a plain re-render; paused with no live service does nothing.
         */
        fun sync(ctx: Context) {
            var np = BackgroundMedia.current
            if (np != null && !np.playing && musicProPlays(np.source))
                np = np.copy(playing = true)
            // Surface only for actual playback or a pause the focus hub still shows
            // for the "page" owner; otherwise clear the notification and stop.
            if (np == null || (!np.playing &&
                !AudioFocusHub.shows("page", AudioFocusHub.owner.value))) {
                ensureChannel(ctx)
                try { NotificationManagerCompat.from(ctx).cancel(NOTIF_ID) } catch (_: Throwable) {}
                // Skipped while a foreground start is pending, because stopping then would leave
                // that start unanswered.
                if (!fgPending && alive) {
                    try { ctx.stopService(Intent(ctx, MediaPlaybackService::class.java)) } catch (_: Throwable) {}
                }
                return
            }
            val svc = Intent(ctx, MediaPlaybackService::class.java)
            try {
                if (np.playing) {
                    if (alive && !fgPending) {
                        ctx.startService(svc)    // live service: re-render, no re-onCreate
                    } else if (!fgPending) {
                        fgPending = true       // start as foreground service
                        ContextCompat.startForegroundService(ctx, svc)
                    }
                } else if (alive) {
                    ctx.startService(svc)            // paused keep-alive: re-render top notification
                }
            } catch (_: Throwable) {
                // A thrown start clears the flag so the next sync can try again.
                fgPending = false
            }
        }
    }

    /**
     * Created in onCreate and released in onDestroy; render stops the service if it is null.
     */
    private var session: MediaSessionCompat? = null
    private val handler = Handler(Looper.getMainLooper())
    // Partial wake + Wi-Fi lock held while audio may be streaming (playing, or a
    // keep-alive pause); released on pause-detach, stop and teardown, with a
    // timeout as backstop.
    private var wake: android.os.PowerManager.WakeLock? = null
    private var wifi: android.net.wifi.WifiManager.WifiLock? = null
    // album art for the track the notification holds — resolved off-thread per track
    private var art: android.graphics.Bitmap? = null
    /**
     * Holds "uri|artUrl" of the engine track whose art was requested, or empty when there is none.
     */
    private var artKey = ""
    /**
     * Re-checks state after a paused render's grace period: nothing current stops everything; a
     * pause its source keeps alive polls again each second; any other pause detaches. If playback
     * resumed it does nothing and the service stays foreground.
     */
    private val graceStop: Runnable = Runnable {
        val npGrace = BackgroundMedia.current?.let { n ->
            if (!n.playing && musicProPlays(n.source)) n.copy(playing = true) else n
        }
        if (npGrace == null) { stopAll(); return@Runnable }
        if (!npGrace.playing) {
            if (BackgroundMedia.keepsAlive(npGrace.source)) {
                // source still keeps the pause alive: check again shortly
                handler.postDelayed(graceStop, 1000)
            } else {
                detachPaused(buildNotification(npGrace))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        alive = true
        ensureChannel(this)
        // Session transport callbacks forward the same lowercase verbs that the notification
        // buttons send.
        session = MediaSessionCompat(this, "NorletiaMedia").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { BackgroundMedia.command(this@MediaPlaybackService, "play") }
                override fun onPause() { BackgroundMedia.command(this@MediaPlaybackService, "pause") }
                override fun onSkipToNext() { BackgroundMedia.command(this@MediaPlaybackService, "next") }
                override fun onSkipToPrevious() { BackgroundMedia.command(this@MediaPlaybackService, "prev") }
                override fun onStop() { BackgroundMedia.command(this@MediaPlaybackService, "stop") }
            })
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let { a ->
            when (a) {
                ACTION_PLAY, ACTION_PAUSE, ACTION_NEXT, ACTION_PREV, ACTION_STOP -> {
                    // Action suffix, lowercased: "com.norletia.pro.media.PLAY" gives "play".
                    val act = a.substringAfterLast('.').lowercase()
                    // The playing flag is updated before render so the notification shows the new
                    // Play/Pause state at once; the command itself is forwarded after rendering.
                    if (act == "play") BackgroundMedia.markPlaying(true)
                    if (act == "pause") BackgroundMedia.markPlaying(false)
                    render()
                    BackgroundMedia.command(this, act); return START_NOT_STICKY
                }
            }
        }
        // Starts without a known action, such as those from sync, only re-render.
        render()
        return START_NOT_STICKY
    }

    private fun render() {
        var np = BackgroundMedia.current
        if (np != null && !np.playing && musicProPlays(np.source))
            np = np.copy(playing = true)
        // Same rule as sync: a pause stays visible only while the focus hub shows it for "page".
        if (np != null && !np.playing &&
            !AudioFocusHub.shows("page", AudioFocusHub.owner.value))
            np = null
        val session = session
        val notification: Notification
        if (np != null) {
            notification = buildNotification(np)
        } else {
            // Placeholder so startForeground always has a notification to show; with np null,
            // stopAll runs right after.
            notification = androidx.core.app.NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_norletia).setContentTitle("Media")
                .setSilent(true).build()
        }
        try {
            // Called on every render, which answers any pending startForegroundService.
            ServiceCompat.startForeground(this, NOTIF_ID, notification,
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)
        } catch (_: Throwable) {}   // re-assert is best-effort
        fgPending = false           // the start is served; next sync may re-assert
        // Hold the wake/wifi locks only while something should be alive — a
        // playing track, or a paused one whose source keeps alive.
        holdLocks(np != null && (np.playing || BackgroundMedia.keepsAlive(np.source)))
        if (np == null || session == null) { stopAll(); return }
        val meta = proMeta(np)
        val real = meta.first; val artist = meta.second
        val md = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, real)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
        art?.let {
            md.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
            md.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it)
        }
        session.setMetadata(md.build())
        // The "__player__" source offers no skip-to-previous, matching the notification, which
        // leaves out its Previous button.
        val actions = if (np.source == "__player__")
            PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY_PAUSE
        else
            PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY_PAUSE
        session.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(if (np.playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build())
        // Clears any queued grace check so at most one is pending after this render.
        handler.removeCallbacks(graceStop)
        if (!np.playing) {
            if (BackgroundMedia.keepsAlive(np.source)) {
                // Stays foreground during the grace period; graceStop then decides whether to
                // detach.
                handler.postDelayed(graceStop, 8500)   // 8.5 s grace
            } else {
                detachPaused(notification)
            }
        }
        // playing → stay foreground
    }

    // On swipe-away: notify the intro and close the incognito vault as a normal exit.
    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            Intro.onTaskRemoved()
            IncognitoVault.onNormalExit(applicationContext)
        } catch (_: Throwable) {}
        super.onTaskRemoved(rootIntent)
    }

    /** Title/artist for the notification and session; loads the current
     *  MusicEngine track's art off-thread when the track changes. */
    private fun proMeta(np: BackgroundMedia.NowPlaying): Pair<String, String> {
        // Uses the engine's current track only while MusicEngine.link is set; any throw gives
        // null.
        val m = try { if (MusicEngine.link != null) MusicEngine.state.value.current else null } catch (_: Throwable) { null }
        val key = m?.let { "${it.uri}|${it.artUrl}" } ?: ""
        // On a track change the old art is dropped and a daemon thread loads 512-pixel art. The
        // result is posted to the main thread and kept only if artKey still matches, so art loaded
        // for an earlier track is discarded. The re-render that follows sees the same key and does
        // not load again.
        if (key != artKey) {
            artKey = key; art = null
            if (m != null) {
                val ctx = applicationContext; val h = handler; val k = key
                Thread({
                    val b = try { ArtLoader.load(ctx, m, 512) } catch (_: Throwable) { null }
                    h.post {
                        if (artKey == k && b != null) { art = b; if (alive) try { render() } catch (_: Throwable) {} }
                    }
                }, "np-art").apply { isDaemon = true }.start()
            }
        }
        // first is the title and second the artist, as render and buildNotification use them.
        return WebMusicPro.displayMeta(np.title, np.artist,
            m?.title, m?.artist)
    }

    /**
     * Releases the locks and leaves the foreground with DETACH, so the notification is not
     * removed. It is then posted again as a plain notification that outlives the stopped service.
     */
    private fun detachPaused(n: Notification) {
        holdLocks(false)
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH) } catch (_: Throwable) {}
        try { NotificationManagerCompat.from(this).notify(NOTIF_ID, n) } catch (_: SecurityException) {}
        stopSelf()
    }

    /**
     * getForegroundService lets a button tap start the service even after it has stopped;
     * onStartCommand then reaches render and startForeground. Play and Pause share request code 1
     * but differ by action.
     */
    private fun pendingAction(action: String, req: Int): PendingIntent {
        val i = Intent(this, MediaPlaybackService::class.java).setAction(action)
        return PendingIntent.getForegroundService(this, req, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Content taps bring MainActivity to the front without creating a new instance.
     */
    private fun buildNotification(np: BackgroundMedia.NowPlaying): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val meta = proMeta(np)
        val b = androidx.core.app.NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_norletia)
        .setContentTitle(meta.first)
            .setContentText(meta.second)                // WebMusicPro provider metadata
            .setSubText("NxT PrO")
            .setContentIntent(open)
            .setDeleteIntent(pendingAction(ACTION_STOP, 4))
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)  // lock-screen show
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(np.playing)       // paused notification is swipe-dismissable
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_TRANSPORT)
        // album art as the notification's large icon — same bitmap MediaSession ART carries
        art?.let { b.setLargeIcon(it) }
        // no Previous for the default player
        if (np.source != "__player__")
            b.addAction(android.R.drawable.ic_media_previous, "Previous", pendingAction(ACTION_PREV, 5))
        if (np.playing)
            b.addAction(android.R.drawable.ic_media_pause, "Pause", pendingAction(ACTION_PAUSE, 1))
        else
            b.addAction(android.R.drawable.ic_media_play, "Play", pendingAction(ACTION_PLAY, 1))
        b.addAction(android.R.drawable.ic_media_next, "Next", pendingAction(ACTION_NEXT, 2))
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", pendingAction(ACTION_STOP, 3))
        // Compact view shows buttons 0, 1 and 2: with Previous these are Previous, Play/Pause and
        // Next; for "__player__" they are Play/Pause, Next and Stop.
        val stub = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(session?.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)
        b.setStyle(stub)
        return b.build()
    }

    /**
     * Unlike detachPaused, this removes the notification as well as stopping the service.
     */
    private fun stopAll() {
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        try { NotificationManagerCompat.from(this).cancel(NOTIF_ID) } catch (_: Throwable) {}
        stopSelf()
    }

    /** Acquire/release the wake+wifi locks around the active-media window. */
    private fun holdLocks(on: Boolean) {
        // Both locks are not reference-counted, so one release frees them however many renders
        // acquired them. Each acquire restarts the wake lock's 3-hour timeout, and the Wi-Fi lock
        // is acquired only if it is not already held.
        try {
            if (on) {
                if (wake == null) {
                    val pm = getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
                    wake = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "NorletiaPro:media").apply { setReferenceCounted(false) }
                }
                wake?.acquire(3 * 60 * 60 * 1000L)   // 3 h backstop
                if (wifi == null) {
                    @Suppress("DEPRECATION")
                    val mode = if (Build.VERSION.SDK_INT >= 29)
                        // Low-latency Wi-Fi mode is used from API 29; earlier versions use
                        // high-performance mode.
                        android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    val wm = applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                    wifi = wm.createWifiLock(mode, "NorletiaPro:media").apply { setReferenceCounted(false) }
                }
                if (wifi?.isHeld == false) wifi?.acquire()
            } else {
                if (wake?.isHeld == true) wake?.release()
                if (wifi?.isHeld == true) wifi?.release()
            }
        } catch (_: Throwable) {}   // locks are best-effort
    }

    /**
     * Clearing alive and fgPending here makes the next sync that finds playback issue a fresh
     * foreground start.
     */
    override fun onDestroy() {
        handler.removeCallbacks(graceStop)
        holdLocks(false)
        try { session?.isActive = false; session?.release() } catch (_: Throwable) {}
        session = null
        alive = false
        fgPending = false
        super.onDestroy()
    }
}
