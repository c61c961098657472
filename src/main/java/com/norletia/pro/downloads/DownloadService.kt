package com.norletia.pro.downloads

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
import androidx.core.app.NotificationCompat
import com.norletia.pro.MainActivity
import com.norletia.pro.browser.IncognitoVault
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.intro.Intro
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps downloads alive when the app leaves the foreground; it starts for any
 * active download.
 *
 * This service owns NO downloads itself. [NorletiaDownloads] is the process-wide
 * registry that survives it. All this does is hold a dataSync foreground
 * service so the OS doesn't kill the process while a download is running, watch
 * the shared registry, and stop itself the moment nothing is active.
 *
 * It is strictly OPTIONAL: if the OS refuses the dataSync foreground service,
 * downloads CONTINUE in the app — the only loss is the background notification.
 * A denied foreground service must never kill a download, so this degrades to
 * a no-op instead of crashing the process.
 */
class DownloadService : Service() {

    companion object {
        const val CHANNEL = "norletia_downloads"
        const val ID = 3201

        /** Last reason a background start was refused — a CLASS name only
         *  (never a URL/path/IP/message). In-app transfers are unaffected. */
        @Volatile var lastStartError: String? = null

        /** Start the background service, swallowing any platform refusal.
         *  Never throws into the caller; the refusal class is recorded. */
        fun startSafely(ctx: Context) {
            try {
                ctx.applicationContext.startService(
                    Intent(ctx.applicationContext, DownloadService::class.java),
                )
                // Cleared on success so that an earlier refusal is not reported after a later
                // start works.
                lastStartError = null
            } catch (t: Throwable) {
                lastStartError = t.javaClass.simpleName
                Perf.log(
                    "DownloadService start failed (download continues in-app): $t",
                )
            }
        }

        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            // Only created when missing, so repeated starts reuse the existing channel.
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The handler logs uncaught
     * errors, and Main keeps notify and stopSelf on the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main +
            CoroutineExceptionHandler { _, t -> Perf.log("DownloadService (handled): $t") })

    /**
     * This is a started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground-service start can be refused by the OS. If we can't go
        // foreground we must NOT loop or touch downloads — just stop cleanly;
        // NorletiaDownloads keeps running foreground-less.
        try {
            ensureChannel(this)
            // A percentage of -1 makes build show an indeterminate bar.
            val initial = build("Preparing download…", -1)
            // The overload that takes a service type exists only from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(ID, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else
                @Suppress("DEPRECATION") startForeground(ID, initial)
        } catch (t: Throwable) {
            Perf.log("startForeground(dataSync) refused: $t — download continues without the notification")
            stopSelf()
            return START_NOT_STICKY
        }

        // (Re)collect the shared registry; stop when nothing is in flight.
        scope.coroutineContext.cancelChildren()
        // Children were cancelled just above, so repeated start commands leave a single collector
        // driving the notification.
        scope.launch {
            // collectLatest cancels the work for an older list when a newer one arrives, so the
            // notification follows the latest registry state.
            NorletiaDownloads.items.collectLatest { list ->
                val active = list.filter { it.status == DlStatus.RUNNING || it.status == DlStatus.QUEUED }
                if (active.isEmpty()) {
                    // Any failure here is ignored so that stopSelf below always runs.
                    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
                    stopSelf()
                    // This only ends handling of the current list. The collector keeps running
                    // until onDestroy cancels the scope.
                    return@collectLatest
                }
                // Show the first live item: its phase if it has one, else byte progress.
                val d = active.first()
                val what = if (d.phase.isNotBlank())
                    "${d.phase}${if (d.phasePct >= 0) " ${d.phasePct}%" else ""} · ${d.fileName}"
                else d.fileName
                val label = if (active.size > 1) "${active.size} downloads · $what" else what
                // Phase "Merging", phasePct 40, file "a.mp4" with 3 active gives "3 downloads ·
                // Merging 40% · a.mp4" at 40%. A phasePct of -1 drops the percentage and shows an
                // indeterminate bar.
                val pct = if (d.phase.isNotBlank()) d.phasePct else d.percent
                try {
                    getSystemService(NotificationManager::class.java)?.notify(ID, build(label, pct))
                } catch (_: Throwable) {}
                delay(700)
            }
        }
        return START_NOT_STICKY   // no restart after the OS/user kills it
    }

    /**
     * A negative pct is clamped to 0 for the bar and switches it to indeterminate mode.
     */
    fun build(text: String, pct: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("NxT PrO downloads")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, pct.coerceAtLeast(0), pct < 0)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    (packageManager.getLaunchIntentForPackage(packageName)
                        ?: Intent(this, MainActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()

    /**
     * Only the collector stops. Downloads live in NorletiaDownloads and keep running.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away ends the intro and runs the vault's normal-exit path.
        try {
            // If Intro.onTaskRemoved throws, the vault call is skipped. Either failure is
            // swallowed so that super still runs.
            Intro.onTaskRemoved()
            IncognitoVault.onNormalExit(applicationContext)
        } catch (_: Throwable) {}
        super.onTaskRemoved(rootIntent)
    }
}
