package com.norletia.pro.browser

import com.norletia.pro.tor.Tor
import kotlinx.coroutines.flow.first

/** Suspends until [Tor.status] reports ready and returns that status. */
internal suspend fun awaitTorReady(): Tor.Status =
    Tor.status.first { it.ready }
