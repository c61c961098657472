package com.norletia.pro.premium

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.norletia.pro.downloads.NorletiaDownloads
import java.util.concurrent.TimeUnit

/** Queue of URLs that start later: [list] persisted in prefs so a scheduled
 *  WorkManager job can drain it at a set time. Downloads themselves go through
 *  NorletiaDownloads. */
object DlQueue {
    fun p(c: Context): SharedPreferences = c.getSharedPreferences("dlqueue", 0)
    /**
     * Entries are newline-separated, and an unset key yields an empty list.
     */
    fun list(c: Context): List<String> = p(c).getString("q", "")!!.split('\n').filter { it.isNotBlank() }
    fun set(c: Context, l: List<String>) { p(c).edit().putString("q", l.joinToString("\n")).apply() }

    fun startOne(c: Context, url: String) {
        // Example: ".../a.tar.gz?x=1" gives name "a.tar.gz", ext "gz" and base "a.tar". With no
        // dot, ext is "bin" and the whole name stays the base.
        val name = url.substringAfterLast('/').substringBefore('?').ifBlank { "download" }
        val ext = name.substringAfterLast('.', "bin").take(5)
        NorletiaDownloads.enqueue(c, url, name.substringBeforeLast('.'), ext, "application/octet-stream", "file", null, null)
    }

    /** Run the whole queue after [delayMs]. */
    fun schedule(c: Context, delayMs: Long) {
        // Constraints hold the job past its delay until a network is connected.
        val req = OneTimeWorkRequest.Builder(DlQueueWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE means a later schedule cancels a pending one, so only the newest delay applies.
        WorkManager.getInstance(c).enqueueUniqueWork("nxt_dl_queue", ExistingWorkPolicy.REPLACE, req)
    }
}
