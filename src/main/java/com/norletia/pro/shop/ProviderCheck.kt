package com.norletia.pro.shop

import android.content.Context
import android.os.SystemClock

/**
 * ProviderCheck — cached content-provider existence check.
 *
 * Resolving the provider only reads PackageManager metadata.
 */
object ProviderCheck {

    private val cache = HashMap<String, Pair<Boolean, Long>>()

    /**
     * @return true if a ContentProvider with [authority] is registered.
     * Cached for 60 s.
     */
    @Synchronized
    fun installed(ctx: Context, authority: String, now: Long = SystemClock.elapsedRealtime()): Boolean {
        // Uses elapsedRealtime, so wall-clock changes do not affect the 60 s window.
        cache[authority]?.let { (cached, fetchedAt) ->
            if (now - fetchedAt < 60_000L) return cached
        }
        // Lookup errors count as absent, and that false is cached too.
        val present = runCatching {
            ctx.packageManager.resolveContentProvider(authority, 0) != null
        }.getOrDefault(false)
        cache[authority] = present to now
        return present
    }
}
