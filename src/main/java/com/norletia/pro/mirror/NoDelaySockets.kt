package com.norletia.pro.mirror

import java.net.InetAddress
import java.net.Socket

import javax.net.SocketFactory

/**
 * Socket factory that disables Nagle's algorithm (TCP_NODELAY) and requests the low-delay
 * traffic class, so each small write is sent immediately.
 */
object NoDelaySockets : SocketFactory() {
    /**
     * All sockets come from the platform default factory.
     */
    private val d = getDefault()
    /**
     * Option failures are ignored, so the socket is still returned without them.
     */
    private fun s(sock: Socket): Socket = sock.apply { try { tcpNoDelay = true; trafficClass = 0x10 } catch (_: Throwable) {} }
    override fun createSocket(): Socket = s(d.createSocket())
    override fun createSocket(h: String, p: Int): Socket = s(d.createSocket(h, p))
    override fun createSocket(h: String, p: Int, la: InetAddress, lp: Int): Socket = s(d.createSocket(h, p, la, lp))
    override fun createSocket(h: InetAddress, p: Int): Socket = s(d.createSocket(h, p))
    override fun createSocket(a: InetAddress, p: Int, la: InetAddress, lp: Int): Socket = s(d.createSocket(a, p, la, lp))
}
