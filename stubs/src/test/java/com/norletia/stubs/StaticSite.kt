// Stand-in for static file hosts the Live TV and Norletia TV directories read: GitHub Pages (iptv-org.github.io,
// the iptv-org API's JSON files), raw GitHub (raw.githubusercontent.com: the Free-TV playlist, the malware hash and
// domain feeds, a page image), easylist.to (EasyList, EasyPrivacy) and the malware-filter.gitlab.io and
// feeds.codelake.dev feeds. Like them it answers a GET with the file at that path, here stubs/data/<host>/<path>, and 404 for any other path.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

object StaticSite : StubHandler {
    override fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val root = File(StubServer.data, host).canonicalFile
        val f = File(root, ex.requestURI.path.removePrefix("/")).canonicalFile
        if (ex.requestMethod != "GET" || !f.isFile || !f.path.startsWith(root.path + File.separator)) return ex.text(404, "404: Not Found")
        ex.send(200, when (f.extension) {
            "json" -> "application/json; charset=utf-8"
            "png" -> "image/png"
            else -> "text/plain; charset=utf-8"
        }, f.readBytes())
    }
}
