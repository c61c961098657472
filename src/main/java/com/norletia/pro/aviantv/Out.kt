/*
 * Builds the names and destinations for recorded files, and the notifications used while recording
 * or playing. On API 29 and later, create inserts a hidden MediaStore video row and returns its
 * Uri. On older versions it returns a File path in a Movies folder instead. The caller writes the
 * data, then calls finish to make the result visible, and where gives a readable location for
 * messages. Both notification builders register the low-importance channel first, so callers need
 * no setup step.
 */
package com.norletia.pro.aviantv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.content.ContentValues
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

object Out {
    const val CH = "rec"
    /**
     * Second-resolution local time; Locale.US keeps the digits ASCII whatever the device locale
     * is.
     */
    fun stamp() = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    /**
     * Each run of characters other than letters, digits, space, dot, underscore or hyphen becomes
     * one underscore, so "News: Live/HD" gives "News_ Live_HD"; the result is then cut to 60
     * characters and trimmed.
     */
    fun safe(s: String) = s.replace(Regex("[^\\p{L}\\p{N} ._-]+"), "_").take(60).trim()

    /**
     * create sets exactly one of uri or file; name is the bare display name.
     */
    class Target(val uri: Uri?, val file: File?, val name: String)

    // Where a finished file lands. Prefers the public Movies dir.
    @Throws(IOException::class)
    fun create(c: Context, base: String, ext: String, mime: String): Target {
        // For example, base "News" with ext "ts" gives "News-<stamp>.ts".
        val name = "${safe(base)}-${stamp()}.$ext"
        if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/NorletiaTV")
                // Keeps the row hidden from other apps until finish clears the flag.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // insert returns null on failure, which becomes an IOException for the caller.
            val u = c.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                ?: throw java.io.IOException("MediaStore insert failed")
            return Target(u, null, name)
        } else {
            var dir: File? = null
            try {
                dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "NxTPrO-LiveTV")
                dir.mkdirs()
                // The result of mkdirs is ignored; canWrite alone decides whether the public
                // folder is used, and any exception also drops to the fallback.
                if (!dir.canWrite()) dir = null
            } catch (_: Throwable) { dir = null }
            if (dir == null) {
                // App-specific storage, used when the public folder is unavailable or not
                // writable.
                dir = File(c.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "NxTPrO-LiveTV")
                dir.mkdirs()
            }
            // Only the path is built here; the file itself is created by whoever writes to it.
            return Target(null, File(dir, name), name)
        }
    }

    /**
     * Call only after all data has been written and closed.
     */
    fun finish(c: Context, t: Target) {
        if (t.uri != null && Build.VERSION.SDK_INT >= 29) {
            c.contentResolver.update(t.uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
        // Adds the legacy file to the media index so gallery apps can find it.
        t.file?.let { MediaScannerConnection.scanFile(c, arrayOf(it.absolutePath), null, null) }
    }

    /**
     * For Uri targets the text is built from the name, not read back from MediaStore.
     */
    fun where(t: Target): String = t.file?.absolutePath ?: "Movies/NorletiaTV/${t.name}"

    /**
     * Re-creating a channel with the same id is allowed, so calling this before every notification
     * is harmless.
     */
    fun channel(c: Context) =
        c.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CH, "Recording & playback", NotificationManager.IMPORTANCE_LOW))

    /**
     * Ongoing notification for a foreground service; tapping it reopens PlayerActivity with
     * SINGLE_TOP, and a non-null stopAction adds a Stop button that sends that action to svc.
     */
    fun notif(c: Context, title: String, text: String, stopAction: String?, svc: Class<*>): Notification {
        channel(c)
        val b = Notification.Builder(c, CH)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title).setContentText(text).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(c, 0,
                Intent(c, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE))
        if (stopAction != null) {
            // Request code 1 keeps this PendingIntent distinct from the content intent, which uses
            // 0.
            b.addAction(Notification.Action.Builder(null, "■ Stop",
                PendingIntent.getService(c, 1, Intent(c, svc).setAction(stopAction),
                    PendingIntent.FLAG_IMMUTABLE)).build())
        }
        return b.build()
    }

    fun done(c: Context, title: String, text: String) {
        channel(c)
        try {
            // A random id stops successive completion notices from replacing each other; any
            // failure is silently dropped.
            c.getSystemService(NotificationManager::class.java)?.notify(Random().nextInt(),
                Notification.Builder(c, CH).setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title).setContentText(text).setAutoCancel(true).build())
        } catch (_: Throwable) {}
    }
}
