/*
 * Connects the bound Tor service to the shared Tor state. On connect it stores the service, marks
 * the status ready and restarts the polling job. On disconnect it clears the service, marks the
 * status not ready and unverified, records when the loss happened and resets the fetch
 * connections.
 */
package com.norletia.pro.tor

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock

import kotlinx.coroutines.launch

import org.torproject.jni.TorService

internal class TorServiceConnection(private val app: Context) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
        Tor.service = (b as? TorService.LocalBinder)?.service
        Tor._status.value = Tor._status.value.copy(ready = true, summary = "Connecting to the Tor network…")
        // Restart polling for the newly bound service.
        Tor.poll?.cancel()
        Tor.poll = Tor.scope.launch { Tor.pollLoop(app) }
    }
    override fun onServiceDisconnected(name: ComponentName?) {
        Tor.service = null
        Tor._status.value = Tor._status.value.copy(ready = false, summary = "Tor stopped — reconnecting…", verified = false)
        // uptimeMillis only moves forward and does not count deep sleep, so later comparisons are
        // not skewed by wall-clock changes.
        Tor.lostAt = SystemClock.uptimeMillis()
        TorFetch.resetConnections()
    }
}
