// Stand-in for the radio-browser.info directory API (all.api.radio-browser.info and its mirrors) that the radio
// tab searches: /json/servers lists the mirrors served here; /json/stations/search filters the stations of
// stubs/data/radio-browser/stations.json as the real API does (name/state/language/tag contained, countrycode
// exact, bitrateMin, hidebroken), orders them (order, reverse) and pages them (offset, limit).
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object RadioBrowser : StubHandler {
    val MIRRORS = listOf("de1", "de2", "fi1", "nl1", "at1").map { "$it.api.radio-browser.info" }

    override fun handle(ex: HttpExchange) {
        when (ex.requestURI.rawPath) {
            "/json/servers" -> ex.json(200, JSONArray(MIRRORS.map { JSONObject().put("name", it).put("ip", "127.0.0.1") }))
            "/json/stations/search" -> ex.json(200, JSONArray(search(ex.query())))
            else -> ex.json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun search(q: Map<String, String>): List<JSONObject> {
        val all = JSONArray(File(StubServer.data, "radio-browser/stations.json").readText())
        fun has(o: JSONObject, field: String, param: String, exact: Boolean = q["${param}Exact"] == "true") =
            q[param].isNullOrEmpty() || o.optString(field).let {
                if (exact) it.equals(q[param], true) else it.contains(q[param]!!, true)
            }
        val list = (0 until all.length()).map { all.getJSONObject(it) }.filter { o ->
            has(o, "name", "name") && has(o, "state", "state") && has(o, "countrycode", "countrycode", exact = true) &&
                has(o, "language", "language") && (q["tag"].isNullOrEmpty() ||
                    o.optString("tags").split(',').any { t -> if (q["tagExact"] == "true") t.equals(q["tag"], true) else t.contains(q["tag"]!!, true) }) &&
                o.optInt("bitrate") >= (q["bitrateMin"]?.toIntOrNull() ?: 0) &&
                (q["hidebroken"] != "true" || o.optInt("lastcheckok") == 1)
        }
        val order = q["order"] ?: "name"
        val sorted = when (order) {
            "votes", "clickcount", "bitrate" -> list.sortedBy { it.optInt(order) }
            "lastchangetime" -> list.sortedBy { it.optString(order) }
            else -> list.sortedBy { it.optString("name").lowercase() }
        }.let { if (q["reverse"] == "true") it.reversed() else it }
        return sorted.drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: 100000)
    }
}
