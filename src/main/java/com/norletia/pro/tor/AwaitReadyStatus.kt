package com.norletia.pro.tor

import kotlinx.coroutines.flow.first

/** Suspends until the Tor status counts as ready (see [isReadyStatus]). */
suspend fun awaitReadyStatus(): Tor.Status = Tor.status.first { isReadyStatus(it) }
