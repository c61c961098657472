/*
 * Remembers the latest available network and calls Tor.onNetChange when a different one arrives or
 * the remembered one is lost.
 */
package com.norletia.pro.tor

import android.net.ConnectivityManager
import android.net.Network

internal class TorNetCallback : ConnectivityManager.NetworkCallback() {
    private var cur: Network? = null
    override fun onAvailable(network: Network) {
        // The first network, with nothing remembered, is stored without any call.
        if (cur != null && cur != network) Tor.onNetChange()
        cur = network
    }
    override fun onLost(network: Network) {
        if (cur == network) { cur = null; Tor.onNetChange() }
    }
}
