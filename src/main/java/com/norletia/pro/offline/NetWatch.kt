package com.norletia.pro.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Internet watchdog with a short stability delay.
 *
 *  - Changes are re-checked after a delay, so a momentary network blip does not flip the state:
 *    "offline" is only set if there is STILL no internet when the re-check runs.
 *  - [popout] is set when going offline so the "No internet" sheet can be shown again.
 *  - Registered ONCE (idempotent). Entirely throwable-guarded.
 */
object NetWatch {
    var online by mutableStateOf(true)     // stable connectivity state (debounced)
    var popout by mutableStateOf(false)    // set to true when going offline
    private var registered = false

    fun start(c: Context) {
        // The flag is set before registering, so a failed registration is never retried for the
        // rest of the process.
        if (registered) return
        registered = true
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Callback work is posted to the main looper so the state writes and the Toast happen
        // there.
        val main = Handler(Looper.getMainLooper())
        // Assumes online if the check itself fails
        fun hasInternet(): Boolean = try {
            // No active network gives null capabilities, which counts as offline.
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (_: Throwable) { true }

        online = hasInternet() // initial state, immediate
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // delayed re-check: only flip back ONLINE (and toast) once it is really up
                    main.postDelayed({
                        // The !online guard toasts only on a real offline-to-online change, so
                        // repeated onAvailable calls stay silent.
                        if (!online && hasInternet()) {
                            online = true
                            Toast.makeText(c, "✅ Internet is back", Toast.LENGTH_LONG).show()
                        }
                    }, 600)
                }

                override fun onLost(network: Network) {
                    // delayed re-check: ignore a flap that recovers within the delay
                    main.postDelayed({
                        // Loss waits 1500 ms against 600 ms for recovery. Posts are never
                        // cancelled, so each one reads connectivity afresh when it runs.
                        if (online && !hasInternet()) {
                            online = false
                            popout = true   // pop the "No internet" sheet again
                        }
                    }, 1500)
                }
            })
        } catch (_: Throwable) { /* ignore */ }
    }
}
