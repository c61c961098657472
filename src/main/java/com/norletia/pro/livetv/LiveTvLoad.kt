package com.norletia.pro.livetv

import android.content.Context
import android.net.ConnectivityManager

/** Loads the directory (cache first, then network) and publishes [LiveTv.state]. Never throws —
 *  failures surface as [LiveTv.Load.Failed] (or a kept cached list with an offline note). */
suspend fun loadLiveTv(ctx: Context, force: Boolean) {
    val app = ctx.applicationContext
    // Serve the cached directory immediately; refresh if stale (older than a day) or forced.
    val cached = (LiveTv.state.value as? LiveTv.Load.Ready)?.index ?: LiveTv.readCache(app)
    cached?.let { LiveTv._state.value = LiveTv.Load.Ready(it) }
    // 86_400_000 ms is 24 hours. A missing cache always counts as stale, so a first run always
    // downloads.
    val stale = cached == null || System.currentTimeMillis() - cached.builtAt > 86_400_000L
    if (!stale && !force) return
    // The loading screen only replaces an empty view; with a cached list, the refresh runs behind
    // the list already shown.
    if (cached == null) LiveTv._state.value = LiveTv.Load.Loading("Downloading the channel list…")
    try {
        // Unmetered only when the connectivity service says so; unknown counts as metered.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // If querying the metered flag throws, it counts as metered.
        val wifi = manager != null &&
            runCatching { !manager.isActiveNetworkMetered }.getOrDefault(false)
        val fresh = LiveTv.download(wifi) {
            if (cached == null) LiveTv._state.value = LiveTv.Load.Loading(it)
        }
        // The cache is written before publishing. If writing fails, the catch below keeps the
        // cached list or reports failure instead of showing the new list.
        LiveTv.writeCache(app, fresh)
        LiveTv._state.value = LiveTv.Load.Ready(fresh)
    } catch (e: Throwable) {
        // Any error keeps a cached list visible, flagged offline.
        LiveTv._state.value = if (cached != null) {
            LiveTv.Load.Ready(
                cached,
                true,
                "Offline — showing the saved channel list"
            )
        } else {
            LiveTv.Load.Failed("Couldn't load the channel list (${e.message ?: e.javaClass.simpleName}). Check the connection and try again.")
        }
    }
}
