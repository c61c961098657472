/*
 * Drives a phone screen cast: request saves the target base and opens the system screen-capture
 * permission prompt, then onResult, fed from the Activity's result callback, passes the grant and
 * that base to ScreenCastService. request must run first, since onResult treats a missing
 * pendingBase as a denial. set records status and forwards it to onStatus on the main thread.
 */
package com.norletia.pro.mirror

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Phone screen-cast state: asks for the screen capture permission, starts and
 * stops ScreenCastService and reports status changes on the main thread.
 */
object ScreenCast {

    /**
     * Request code tagging the permission launch so onResult can pick out its own result.
     */
    const val REQ = 91

    var onStatus: ((String) -> Unit)? = null
    var onDenied: (() -> Unit)? = null

    @Volatile var running = false
    @Volatile var status = "off"
    @Volatile var audio = ""
    @Volatile var pin = ""

    @Volatile var inputSink: ((JSONObject) -> Unit)? = null

    internal var pendingBase: String? = null

    fun request(act: Activity, base: String) {
        pendingBase = base
        val mpm = act.getSystemService(MediaProjectionManager::class.java)!!
        // On API 34 and up, asks for the default display; if building that config throws, falls
        // back to the plain intent.
        val intent = if (Build.VERSION.SDK_INT >= 34) {
            try { mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()) }
            catch (_: Throwable) { mpm.createScreenCaptureIntent() }
        } else mpm.createScreenCaptureIntent()
        act.startActivityForResult(intent, REQ)
    }

    fun onResult(act: Activity, req: Int, res: Int, data: Intent?): Boolean {
        // Other request codes return false so the caller can route them; every REQ result returns
        // true, granted or not.
        if (req != REQ) return false
        val base = pendingBase
        if (res != Activity.RESULT_OK || data == null || base == null) {
            set("Phone screen permission denied")
            return true
        }
        val svc = Intent(act, ScreenCastService::class.java)
            .putExtra("code", res)
            .putExtra("data", data)
            .putExtra("base", base)
        act.startForegroundService(svc)
        return true
    }

    fun stop(ctx: Context) {
        try {
            // Sends a "stop" action to the service; any failure is ignored.
            ctx.startService(Intent(ctx, ScreenCastService::class.java)
                .setAction("stop"))
        } catch (_: Throwable) {}
    }

    internal fun set(s: String) {
        status = s
        // Posting lets any thread call set while onStatus always runs on the main thread.
        Handler(Looper.getMainLooper()).post { onStatus?.invoke(s) }
    }

    fun lastBase(ctx: Context): String? =
        ctx.getSharedPreferences("nxt_mirror", Context.MODE_PRIVATE).getString("lastBase", null)
}
