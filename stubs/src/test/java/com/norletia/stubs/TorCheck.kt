// Stand-in for the Tor Project's circuit check (check.torproject.org/api/ip), which Tor tabs ask through their
// SOCKS port: like the real one it compares the address the request came from with the exit relays' addresses,
// here stubs/data/check.torproject.org/exit-addresses (the exit list's ExitAddress lines). The Tor stand-in
// (org.torproject.jni.TorService) opens its outgoing connections from that exit address, so "IsTor" is true
// exactly for requests that came through its SOCKS port.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

object TorCheck : StubHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.rawPath != "/api/ip") return ex.text(404, "Not Found")
        val ip = ex.remoteAddress.address.hostAddress
        val exits = File(StubServer.data, "check.torproject.org/exit-addresses").readLines()
            .filter { it.startsWith("ExitAddress ") }.map { it.split(' ')[1] }
        ex.json(200, JSONObject().put("IsTor", ip in exits).put("IP", ip))
    }
}
