package com.norletia.pro.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Single source for every non-modal message in the app. Each notice is:
 *  - short: cancelled NOTICE_MS after it is shown
 *  - max one active at a time
 *  - on the main thread
 */
object Notices {
    const val FADE_MS = 200
    const val NOTICE_MS = 1000L
    const val VISIBLE_MS = 800L

    private val main = Handler(Looper.getMainLooper())
    private var current: Toast? = null

    fun toast(ctx: Context, msg: CharSequence) {
        // Application context avoids holding onto the caller, falling back to ctx when it is null.
        val app = ctx.applicationContext ?: ctx
        val run = Runnable {
            runCatching {
                current?.cancel()
                val t = Toast.makeText(app, msg, Toast.LENGTH_SHORT)
                current = t
                t.show()
                main.postDelayed({
                    runCatching {
                        t.cancel()
                        // A newer notice may already have replaced current, so only this toast's
                        // own reference is cleared.
                        if (current === t) current = null
                    }
                }, NOTICE_MS)
            }
        }
        // On the main thread the notice shows at once; otherwise it is posted there.
        if (Looper.myLooper() === Looper.getMainLooper()) run.run() else main.post(run)
    }
}
