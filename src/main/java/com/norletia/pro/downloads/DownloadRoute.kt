package com.norletia.pro.downloads

import com.norletia.pro.net.ProxyGuard
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

object DownloadRoute {

    enum class Engine { DIRECT, TOR, TORRENT }

    /** Parallel ranged connections per file (capped). */
    const val MAX_CONNECTIONS = 6

    /**
     * Routing is derived from the URL and the tab: torrents always take the
     * torrent engine, a Tor tab pulls via Tor, everything else goes direct.
     */
    fun forTab(isTorTab: Boolean, isIncognito: Boolean, url: String): Engine = when {
        // The torrent check comes first, so a magnet or .torrent link opened in a Tor tab still
        // uses the torrent engine.
        isTorrent(url) -> Engine.TORRENT
        isTorTab -> Engine.TOR
        else -> Engine.DIRECT
    }

    fun isTorrent(url: String): Boolean {
        val u = url.trim().lowercase()
        // Query and fragment are cut before the suffix test, so "a.torrent?dl=1" matches but
        // "page?f=a.torrent" does not.
        return u.startsWith("magnet:") || u.substringBefore('?').substringBefore('#').endsWith(".torrent")
    }

    /** The route hop for the engine of this download. Tor pulls go through
     *  Tor's SOCKS (hostname resolved by Tor, not locally); everything else
     *  uses the shared, guard-checked proxy accessor. */
    @Throws(java.io.IOException::class)
    fun proxyFor(viaTor: Boolean, torSocksPort: Int, vpnKillSwitchProxy: Proxy?): Proxy =
        if (viaTor) {
            // A non-positive port means no Tor SOCKS listener is known, so the download fails here
            // rather than taking another route.
            if (torSocksPort <= 0)
                throw IOException("Couldn't connect — try again in a moment")
            Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", torSocksPort))
        } else {
            ProxyGuard.downloadProxy(vpnKillSwitchProxy)
        }
}
