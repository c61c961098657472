package com.norletia.pro.privacy

import android.content.Context
import com.norletia.pro.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Clean-up of the legacy Safe-mode PIN once the current scheme holds the PIN (or none is wanted). */
object TrustedPin {
    fun firstRun(ctx: Context) {
        val app = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch { runCatching { AppPreferences(app).setSafePinHash("", "") } }
    }
}
