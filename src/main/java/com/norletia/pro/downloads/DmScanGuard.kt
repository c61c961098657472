/*
 * Watches for finished downloads, copies each successful one into a cache file and passes it with
 * its title to NorletiaAntivirus.check, then removes the download when a reason comes back.
 * install registers the receiver, which hands each download id to a worker thread. scan reports
 * removals by posting a toast to the main looper.
 */
package com.norletia.pro.downloads

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.Toast
import java.io.File

object DmScanGuard {
    /**
     * Set by the first install so later calls return at once.
     */
    @Volatile private var on = false

    /** Registers the download-complete receiver once; idempotent. */
    fun install(app: Context) {
        if (on) return
        on = true
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Broadcasts without a download id read as -1 and are ignored.
                if (id < 0) return
                val pending = goAsync()                       // off the main thread, survives this ping
                // runCatching lets finish run even when scan throws, ending the pending broadcast.
                Thread { runCatching { scan(c.applicationContext, id) }; pending.finish() }.start()
            }
        }
        val f = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") app.registerReceiver(r, f)
    }

    private fun scan(c: Context, id: Long) {
        val dm = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Fallback name for the check and toast when the title column is null.
        var saved = "download"
        dm.query(DownloadManager.Query().setFilterById(id))?.use { cur ->
            if (!cur.moveToFirst()) return
            if (cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) !=
                DownloadManager.STATUS_SUCCESSFUL) return
            saved = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)) ?: saved
        }
        // Named by id, so scans of different downloads write separate files.
        val tmp = File(c.cacheDir, "dmscan-$id.bin")
        var reason: String? = null
        // A failed copy or check leaves reason null, so the download is kept.
        runCatching {
            dm.openDownloadedFile(id).use { pfd ->
                ParcelFileDescriptor.AutoCloseInputStream(pfd).use { ins ->
                    tmp.outputStream().use { ins.copyTo(it, 65536) }
                }
            }
            reason = NorletiaAntivirus.check(tmp, saved)
        }
        // Deleted whether or not the check succeeded.
        tmp.delete()
        reason?.let {
            dm.remove(id)                                     // quarantine: drop the DM row + its file
            val (family, status) = NorletiaAntivirus.describe(it)
            // scan runs on a worker thread, so the toast is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(c, "⛔ NorleTia removed “$saved”: $it ($family — $status)", Toast.LENGTH_LONG).show()
            }
        }
    }
}
