/*
 * Foreground service for background audio. An intent with action "stop" removes the notification
 * and ends the service. Any other start posts an ongoing notification, titled from the "title"
 * extra, under id 9.
 */
package com.norletia.pro.aviantv

import android.app.Service
import android.content.Intent
import android.os.Build

/** Keeps the process alive with a foreground notification while
 *  background audio plays. */
class PlaybackService : Service() {
    override fun onBind(i: Intent?): Nothing? = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i?.action == "stop") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Passing a null stopAction means the notification has no Stop button.
        val note = Out.notif(this, "Norletia TV playing", i?.getStringExtra("title") ?: "Background audio", null, PlaybackService::class.java)
        if (Build.VERSION.SDK_INT >= 29) {
            // API 29 and later require the media-playback type to be declared.
            startForeground(9, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            @Suppress("DEPRECATION")
            startForeground(9, note)
        }
        return START_NOT_STICKY
    }
}
