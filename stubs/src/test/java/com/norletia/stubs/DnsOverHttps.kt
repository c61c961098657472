// Stand-in for the DNS-over-HTTPS services Secure DNS asks (cloudflare-dns.com/dns-query, dns.google/resolve,
// dns.quad9.net:5053/dns-query) in their JSON form (?name=&type=, application/dns-json): the answers come from
// this machine's stand-in host list (the hosts file the build writes, app/target/stubs/hosts). A (type 1) gives
// a name's IPv4 addresses; AAAA (type 28) gives its IPv6 lines, and, as the stand-in server listens on IPv4 only,
// each IPv4 address in its IPv4-mapped IPv6 form (::ffff:a.b.c.d), the address an IPv6 socket reaches it by.
// A name not in the list is NXDOMAIN (Status 3).
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DnsOverHttps : StubHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.rawPath !in setOf("/dns-query", "/resolve")) return ex.text(404, "Not Found")
        val q = ex.query()
        val name = q["name"].orEmpty().trim().trimEnd('.').lowercase()
        val type = q["type"]?.let { t -> t.toIntOrNull() ?: mapOf("A" to 1, "AAAA" to 28)[t.uppercase()] } ?: 1
        if (name.isEmpty()) return ex.json(400, JSONObject().put("Status", 1).put("Comment", "Missing name"))
        val addrs = File(StubServer.dir, "hosts").readLines().map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.size > 1 && it.drop(1).any { n -> n.equals(name, ignoreCase = true) } }.map { it[0] }
        val out = JSONObject().put("TC", false).put("RD", true).put("RA", true).put("AD", false).put("CD", false)
            .put("Question", JSONArray().put(JSONObject().put("name", "$name.").put("type", type)))
        if (addrs.isEmpty()) return ex.json(200, out.put("Status", 3))
        val data = when (type) {
            1 -> addrs.filter { ':' !in it }
            28 -> addrs.filter { ':' in it } + addrs.filter { ':' !in it }.map { "::ffff:$it" }
            else -> emptyList()
        }
        val answer = JSONArray()
        data.forEach { answer.put(JSONObject().put("name", "$name.").put("type", type).put("TTL", 300).put("data", it)) }
        if (answer.length() > 0) out.put("Answer", answer)
        ex.send(200, "application/dns-json", out.put("Status", 0).toString().toByteArray())
    }
}
