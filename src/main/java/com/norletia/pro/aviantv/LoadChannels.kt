package com.norletia.pro.aviantv

/**
 * Loads the channel index: publishes the cached copy first, then downloads a fresh one
 * when there is no cache, the cache is older than 12 hours, or [force] is set.
 */
internal suspend fun loadChannels(force: Boolean) {
    Repo.initPrefs()
    Health.load()
    if (Repo.base == null) Repo.base = Repo.readCache()
    if (Repo.base != null && Repo.state.value !is Repo.State.Ready) Repo.publish()   // instant start from cache
    // 43_200_000 ms is 12 h (12 × 60 × 60 × 1000); a cache built within that window counts as
    // fresh.
    val fresh = Repo.base != null && System.currentTimeMillis() - Repo.base!!.builtAt <= 43_200_000L   // 12 h
    if (fresh && !force) return
    // Stops overlapping downloads; the flag is cleared in finally, so a failed download never
    // blocks later calls.
    if (Repo.loading) return
    Repo.loading = true
    val cold = Repo.base == null
    if (cold) Repo.state.value = Repo.State.Loading("Downloading the channel list…")
    var total = 0L
    try {
        val idx = Repo.download(
            { msg -> if (cold) Repo.state.value = Repo.State.Loading(msg) },
            if (cold) ({ part ->
                // Each partial index reports how many channels the sources gave so far.
                total = part.channels.size.toLong()
                Repo.state.value = Repo.State.Loading("Downloading the channel list… $total channels")
            }) else null
        )
        Repo.writeCache(idx)
        // Without force, a warm refresh only rewrites the cache and leaves the list being shown as
        // it is.
        if (cold || force) { Repo.base = idx; Repo.publish() }
    } catch (e: Throwable) {
        // With a list already loaded, a failure keeps showing it instead of reporting Failed.
        if (Repo.base != null) Repo.publish(if (cold) "Some sources failed — showing ${Repo.base!!.channels.size} channels"
                                  else "Offline — showing saved list")
        else Repo.state.value = Repo.State.Failed("Couldn't load channels (${e.message ?: e.javaClass.simpleName}). Check internet and retry.")
    } finally { Repo.loading = false }
}
