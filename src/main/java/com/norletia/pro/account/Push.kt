package com.norletia.pro.account

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.norletia.pro.R
import com.norletia.pro.settings.Prefs360
import com.google.firebase.messaging.FirebaseMessaging

/** Update news via Firebase Cloud Messaging.
 *  Set up some seconds after launch, off the launch path: subscribes the device to the "updates" topic
 *  when the 'update_push' setting is on.
 *
 *  Everything is best-effort: if Firebase isn't configured (pushCapable == false) or init fails, [status]
 *  says so and nothing else happens. */
object Push {
    /**
     * Must equal the literal channel id used in show().
     */
    const val CHANNEL = "norletia_updates"
    const val TOPIC = "updates"

    /**
     * Written from the worker thread and the Firebase callback, so reads elsewhere see the latest
     * value.
     */
    @Volatile var status: String = "Not set up"
        private set

    /** Run once, off the launch path. Honors the 'update_push' pref; creates Firebase only when needed. */
    fun setupLater(ctx: Context) {
        val app = ctx.applicationContext
        // Daemon at minimum priority, so it never keeps the process alive or competes with the UI.
        Thread({
            try {
                // Let the UI settle first.
                Thread.sleep(8_000)
                if (!Prefs360.get(app, "update_push")) { status = "Off"; return@Thread }
                if (!NorletiaFirebase.pushCapable) { status = "Needs the Android app id from google-services.json"; return@Thread }
                // A null app leaves status unchanged.
                if (NorletiaFirebase.app(app) == null) return@Thread
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                // Status is set later in the callback; until then it keeps its previous text.
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
                    .addOnCompleteListener { t -> status = if (t.isSuccessful) "Subscribed to update news"
                        else "Couldn't subscribe (${t.exception?.javaClass?.simpleName})" }
            } catch (_: Throwable) {
                status = "Unavailable"
            }
        }, "norletia-push").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** Show one update-news notification; tap opens the url if it is an HTTPS page, otherwise the app. */
    fun show(ctx: Context, title: String, body: String, url: String?) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not reset user settings, so this is repeated
        // on every call.
        try { nm.createNotificationChannel(NotificationChannel("norletia_updates", "App updates",
            NotificationManager.IMPORTANCE_DEFAULT)) } catch (_: Throwable) { }
        val open = if (url != null && url.isNotBlank() && url.startsWith("https://"))
            // setPackage keeps the link inside this app's own activities.
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(ctx.packageName)
        else ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        // The fixed request code plus FLAG_UPDATE_CURRENT makes each new tap target overwrite the
        // last one.
        val pi = PendingIntent.getActivity(ctx, 360, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, "norletia_updates")
            .setSmallIcon(R.drawable.ic_stat_norletia)
            .setContentTitle(title.take(80))
            .setContentText(body.take(240))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(800)))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The fixed id means each new update notification replaces the previous one; failures are
        // swallowed.
        runCatching { nm.notify(3600, n) }
    }
}
