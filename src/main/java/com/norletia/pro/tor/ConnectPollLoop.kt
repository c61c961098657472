/*
 * Runs Tor.pollLoop with the given context and suspends until the loop returns.
 */
package com.norletia.pro.tor

import android.content.Context

private suspend fun connectPollLoop(app: Context) = Tor.pollLoop(app)
