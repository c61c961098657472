// Stand-in for the Overpass API mirrors the place sheet asks for nearby services (overpass-api.de,
// overpass.kumi.systems, overpass.private.coffee: /api/interpreter, the query as the form field or parameter
// "data"). It runs the part of Overpass QL the app writes: [out:json], a union of node/nwr statements with tag
// filters (["k"="v"], ["k"~"regex"], ["k"!="v"], ["k"]) and an (around:radius,lat,lon) area, and "out ... N";
// over the nodes of stubs/data/overpass/nodes.json (OSM JSON), answered as OSM JSON.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object OverpassApi : StubHandler {
    private val STATEMENT = Regex("""(node|way|rel|relation|nwr)((?:\[[^\]]*\])*)\(around:([\d.]+),(-?[\d.]+),(-?[\d.]+)\)""")
    private val FILTER = Regex("""\["([^"]+)"(?:(=|!=|~)"([^"]*)")?\]""")

    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.rawPath != "/api/interpreter") return ex.text(404, "Not Found")
        val form = if (ex.requestMethod == "POST") ex.body() else ex.requestURI.rawQuery.orEmpty()
        val ql = form.split('&').firstOrNull { it.startsWith("data=") }?.let { URLDecoder.decode(it.removePrefix("data="), "UTF-8") }
            ?: return ex.text(400, "Error: no query (data=) given")
        if ("[out:json]" !in ql) return ex.text(400, "Error: this stand-in answers [out:json] queries only")
        val limit = Regex("""out[^;]*?\s(\d+)\s*;""").find(ql)?.groupValues?.get(1)?.toInt() ?: Int.MAX_VALUE
        val nodes = JSONObject(File(StubServer.data, "overpass/nodes.json").readText()).getJSONArray("elements")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val hits = LinkedHashMap<Long, JSONObject>()
        for (m in STATEMENT.findAll(ql)) {
            if (m.groupValues[1] in setOf("way", "rel", "relation")) continue   // the data file holds nodes only
            val (r, la, lo) = m.groupValues.drop(3).map { it.toDouble() }
            val filters = FILTER.findAll(m.groupValues[2]).map { it.groupValues }.toList()
            nodes.filter { n ->
                val tags = n.optJSONObject("tags") ?: JSONObject()
                distance(la, lo, n.getDouble("lat"), n.getDouble("lon")) <= r && filters.all { (_, k, op, v) ->
                    val t = tags.optString(k, null)
                    when (op) {
                        "=" -> t == v
                        "!=" -> t != v
                        "~" -> t != null && Regex(v).containsMatchIn(t)
                        else -> t != null
                    }
                }
            }.forEach { hits[it.getLong("id")] = it }
        }
        ex.json(200, JSONObject().put("version", 0.6).put("generator", "Overpass API stand-in")
            .put("osm3s", JSONObject().put("copyright", "The data included in this document is from www.openstreetmap.org. The data is made available under ODbL."))
            .put("elements", JSONArray(hits.values.take(limit))))
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
