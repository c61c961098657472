// Stand-in for the search-suggestion servers the omnibox asks (search/Suggest.kt): Google's
// suggestqueries.google.com/complete/search (client=firefox: ["q",[…]]; client=chrome: the same plus its
// descriptions, relevance and type lists), www.google.com/complete/search (client=gws-wiz, the rich list, with the
// ")]}'" guard line when xssi=t; every other www.google.com path is 404) and DuckDuckGo's duckduckgo.com/ac/
// (type=list: ["q",[…]], else [{"phrase":…}]). Each answers the phrases of stubs/data/suggest/phrases.txt that
// start with the typed text, in the file's order.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Suggestions : StubHandler {
    private fun complete(q: String, max: Int): List<String> {
        val typed = q.trim().lowercase().replace(Regex("\\s+"), " ")
        if (typed.isEmpty()) return emptyList()
        return File(StubServer.data, "suggest/phrases.txt").readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && it.startsWith(typed) }.take(max)
    }

    override fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val path = ex.requestURI.rawPath
        val q = ex.query()
        val typed = q["q"].orEmpty()
        val js = "text/javascript; charset=UTF-8"
        when {
            host == "duckduckgo.com" && (path == "/ac/" || path == "/ac") -> {
                val hits = complete(typed, 8)
                ex.json(200, if (q["type"] == "list") JSONArray().put(typed).put(JSONArray(hits))
                    else JSONArray(hits.map { JSONObject().put("phrase", it) }))
            }
            path != "/complete/search" -> ex.text(404, "Not Found")
            host == "www.google.com" -> {
                if (q["client"] != "gws-wiz") return ex.text(400, "Bad Request")
                val rows = JSONArray(complete(typed, 10).map { JSONArray().put(it).put(0).put(JSONArray().put(512)) })
                val body = JSONArray().put(rows).put(JSONObject().put("q", typed).put("t", JSONObject().put("bpc", false).put("tlw", false)))
                ex.send(200, "application/json; charset=UTF-8", ((if (q["xssi"] == "t") ")]}'\n" else "") + body).toByteArray())
            }
            q["client"] == "firefox" -> ex.send(200, js, JSONArray().put(typed).put(JSONArray(complete(typed, 10))).toString().toByteArray())
            q["client"] == "chrome" -> {
                val hits = complete(typed, 10)
                val meta = JSONObject().put("google:suggesttype", JSONArray(hits.map { "QUERY" }))
                    .put("google:suggestrelevance", JSONArray(hits.indices.map { 1250 - 50 * it })).put("google:verbatimrelevance", 1300)
                ex.send(200, js, JSONArray().put(typed).put(JSONArray(hits)).put(JSONArray(hits.map { "" })).put(JSONArray()).put(meta)
                    .toString().toByteArray())
            }
            else -> ex.text(400, "Bad Request")
        }
    }
}
