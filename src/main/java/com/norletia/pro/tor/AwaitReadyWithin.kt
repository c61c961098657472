package com.norletia.pro.tor

import kotlinx.coroutines.withTimeoutOrNull

/** Waits for Tor readiness up to [timeoutMs]. Returns the ready status, or
 *  `null` on timeout. */
suspend fun awaitReadyWithin(timeoutMs: Long): Tor.Status? =
    withTimeoutOrNull(timeoutMs) { awaitReadyStatus() }
