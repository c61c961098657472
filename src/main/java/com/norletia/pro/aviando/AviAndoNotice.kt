package com.norletia.pro.aviando

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.norletia.pro.R

/**
 * One persistent, READ-ONLY status notification shown while AviAndo is ON. It tells
 * the user what is happening and that their phone still works as usual.
 *
 * A tap opens [AviAndoActivity]. Text is pure-JVM via [text].
 */
object AviAndoNotice {
    private const val CH = "aviando_status"
    private const val ID = 39188

    /** PC-state line text — pure (never implies a virtual display). */
    fun text(pc: String, pcName: String): String = when (pc) {
        "running" -> "PC session live on ${pcName.ifBlank { "" }} · your phone works as usual"
        "ended" -> "PC session ended"
        else -> "Connecting to the PC (USB cable)…"
    }

    fun show(ctx: Context, pc: String, pcName: String) {
        runCatching {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CH) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CH, "AviAndo status", NotificationManager.IMPORTANCE_LOW).apply {
                        setShowBadge(false)
                        setSound(null, null)
                    },
                )
            }
            val open = PendingIntent.getActivity(
                ctx, ID,
                Intent(ctx, AviAndoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(R.drawable.ic_stat_norletia)
                .setContentTitle("AviAndo")
                .setContentText(text(pc, pcName))
                // Stays ongoing until the session has ended.
                .setOngoing(pc != "ended")
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(open)
                .build()
            nm.notify(ID, n)
        }
    }

    fun cancel(ctx: Context) {
        runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(ID)
        }
    }
}
